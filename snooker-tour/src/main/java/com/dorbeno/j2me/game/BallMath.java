/*
 * Fixed-point ball motion for the table, where 65536 stands for 1.0. A ball slides while its spin
 * state[1] differs from rollingSpin(speed), with friction changing both speed and spin. Once the
 * two agree it rolls, losing TURN_LIMIT of speed per unit time. The helpers give slide times, stop
 * distances and travel times, each rounded up to a 1/20 step by stepIndex. advance steps a ball by
 * a time and advanceBy by a distance, and reflectVector and collide handle contact with a normal
 * and with a segment. Side spin state[0] decays by MAX_TURN per unit time in both steppers.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

final class BallMath {
   public static final int FRICTION = FixedPoint.stringToFP("0.75");
   public static final int restitution = FixedPoint.stringToFP("0.95");
   public static final int friction = FixedPoint.stringToFP("48.0");
   /**
    * An integer multiple of a fixed-point value, so 48.0 * 5 gives 240.0.
    */
   public static final int MAX_RANGE = friction * 5;
   /**
    * The reciprocal of friction, so multiplying by it divides by 48.0 (about 1365).
    */
   public static final int INV_MAX_SPEED = VecMath.divFP(65536, friction);
   public static final int TURN_LIMIT = FixedPoint.stringToFP("5.5");
   public static final int INV_TURN_LIMIT = VecMath.divFP(65536, TURN_LIMIT);
   public static final int MAX_TURN = FixedPoint.stringToFP("5.0");
   public static final int EPSILON = FixedPoint.stringToFP("0.05");
   public static final int spinFactor = FixedPoint.stringToFP("100.0");
   public static final int maxSpeed = FixedPoint.stringToFP("170.0");
   public static final int UNIT = FixedPoint.stringToFP("1.0");
   public static final int HALF = FixedPoint.stringToFP("0.5");
   public static final int pocketPull = FixedPoint.stringToFP("48.0");
   /**
    * baseAngle depends on TrackGeometry.halfLineWidth, so TrackGeometry must be initialized before this class; the
    * inverses are filled in the static block below.
    */
   public static int baseAngle = FixedPoint.fpMul(TrackGeometry.halfLineWidth, TrackGeometry.halfLineWidth);
   /**
    * These three hold zero until the static block at the end of the class runs, and it fills them
    * in as reciprocals.
    */
   public static int invBaseAngle;
   public static int invScaleQ;
   public static int invBound;
   /**
    * Scratch vectors shared by every call; their contents mean nothing between calls, and results
    * go only into the caller's arrays.
    */
   private static int[] tmpVecA = new int[2];
   private static int[] tmpVecB = new int[2];
   private static int[] tmpVecC = new int[2];
   private static int[] tmpVecD = new int[2];
   private static int[] tmpVecE = new int[3];
   private static int[] tmpVecF = new int[3];
   private static int[] trackVector = new int[2];

   /**
    * Divides by halfLineWidth; a spin equal to this value means the ball rolls without sliding.
    */
   public static final int rollingSpin(int value) {
      int scaled = FixedPoint.fpMul(value, invScaleQ);
      return scaled;
   }

   /**
    * The speed times its stop time at TURN_LIMIT, halved: the distance a rolling ball covers
    * before it stops.
    */
   public static final int halfDelta(int value) {
      int product = FixedPoint.fpMul(value, projectScalar(value));
      return product / 2;
   }

   /**
    * Returns speed / TURN_LIMIT, rounded by stepIndex and then brought back down one step, never
    * below zero.
    */
   public static final int projectScalar(int value) {
      int ratio = FixedPoint.fpMul(value, INV_TURN_LIMIT);
      int step = stepIndex(ratio);
      // 3276 is one 1/20 step, which cancels the step stepIndex adds above the floor.
      step -= 3276;
      step = Math.max(step, 0);
      return step;
   }

   /**
    * Time to bring the spin to its rolling value under friction; zero when it is already there,
    * otherwise rounded up by stepIndex.
    */
   public static final int slideTime(int speed, int target) {
      int diff = target - rollingSpin(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      if (sign == 0) {
         return 0;
      } else {
         diff = FixedPoint.fpMul(TrackGeometry.halfLineWidth, target) - speed;
         diff = FixedPoint.fpMul(diff, 18724);
         diff = FixedPoint.fpMul(diff, INV_MAX_SPEED * sign);
         return stepIndex(diff);
      }
   }

   public static final int stepIndex(int value) {
      if (value < 0) {
         return 0;
      } else {
         // round up to the next 1/20 step
         int step = value * 20 >> 16;
         // For 0.5 (32768): 655360 >> 16 is 10, giving 11 * 3276 = 36036, about 0.55; a value
         // already on a step still moves up one.
         return FixedPoint.fpMul(step + 1 << 16, 3276);
      }
   }

   /**
    * Time to cover distance from speed while decelerating at TURN_LIMIT, from the roots (v ± root)
    * / TURN_LIMIT.
    */
   public static final int computeRatio(int speed, int distance) {
      int base = FixedPoint.fpMul(speed, INV_TURN_LIMIT);
      // Solves the quadratic for time under TURN_LIMIT deceleration; a negative radicand goes to
      // FixedPoint.sqrt_bits unchanged.
      int root = FixedPoint.sqrt_bits(FixedPoint.fpMul(speed, speed) - 2 * FixedPoint.fpMul(TURN_LIMIT, distance));
      root = FixedPoint.fpMul(root, INV_TURN_LIMIT);
      int sum = base + root;
      int difference = base - root;
      // The earlier root is taken; the later one is used only when the earlier one is negative.
      int ratio = Math.min(sum, difference);
      if (ratio < 0) {
         ratio = Math.max(sum, difference);
      }

      return stepIndex(ratio);
   }

   /**
    * Like computeRatio, but for sliding: deceleration is friction, and its direction comes from
    * the sign of the spin's gap.
    */
   public static final int computeStep(int speed, int target, int height) {
      int diff = target - rollingSpin(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int base = -FixedPoint.fpMul(speed, INV_MAX_SPEED * sign);
      // Squared in long so that a large speed does not overflow before the shift.
      long discriminant = ((long)speed * speed >> 16) + 2 * sign * FixedPoint.fpMul(friction, height);
      int root = FixedPoint.fpMul(FixedPoint.sqrt_bits(discriminant), INV_MAX_SPEED * sign);
      int sum = base + root;
      int difference = base - root;
      int step = Math.min(sum, difference);
      if (step < 0) {
         step = Math.max(sum, difference);
      }

      return stepIndex(step);
   }

   /**
    * Uses -spinFactor as the target, so sign is fixed by how rollingSpin(speed) compares with
    * -100.0.
    */
   public static final int computeLimitedDelta(int speed, int height) {
      int step = computeStep(speed, -spinFactor, height);
      int delta = FixedPoint.fpMul(MAX_RANGE, step);
      delta = FixedPoint.fpMul(delta, invBound);
      delta = -VecMath.divFP(delta, spinFactor);
      return delta;
   }

   /**
    * Slide-phase distance (mean speed times slide time) plus the rolling stop distance from the
    * speed left after sliding.
    */
   public static final int travelDistance(int speed, int target) {
      int delta = slideTime(speed, target);
      int diff = target - rollingSpin(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int next = speed + FixedPoint.fpMul(friction, delta) * sign;
      int average = (next + speed) / 2;
      int total = FixedPoint.fpMul(average, delta) + halfDelta(Math.max(next, 0));
      return Math.max(total, 0);
   }

   /**
    * Slide time plus the rolling stop time of the post-slide speed, clamped at zero.
    */
   public static final int travelTime(int speed, int target) {
      int delta = slideTime(speed, target);
      int diff = target - rollingSpin(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      speed += FixedPoint.fpMul(friction, delta) * sign;
      speed = Math.max(speed, 0);
      speed = projectScalar(speed);
      speed += delta;
      speed = Math.max(speed, 0);
      return speed;
   }

   /**
    * Distance covered during the slide phase alone, the first part of travelDistance.
    */
   public static final int advanceRound(int speed, int target) {
      int delta = slideTime(speed, target);
      int diff = target - rollingSpin(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int next = speed + FixedPoint.fpMul(friction, delta) * sign;
      int average = (next + speed) / 2;
      average = FixedPoint.fpMul(average, delta);
      average = Math.max(average, 0);
      return average;
   }

   public static final int subtractScaled(int value, int factor, int amount) {
      int result = value - FixedPoint.fpMul(amount, factor);
      return result;
   }

   /**
    * Moves the spin by 5 * amount * factor / lineWidth, in the direction set by comparing the spin
    * with rollingSpin(speed).
    */
   public static final int updateSpin(int value, int speed, int amount, int factor) {
      int diff = value - rollingSpin(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      // The reduction is multiplied by 5 and then by invBound, so the change depends on
      // TrackGeometry.lineWidth.
      int reduction = 5 * sign * FixedPoint.fpMul(amount, factor);
      return value - FixedPoint.fpMul(reduction, invBound);
   }

   /**
    * Reduces the value toward zero by MAX_TURN times amount; if that would pass zero it returns 0
    * instead.
    */
   public static final int decaySpin(int value, int amount, int limit) {
      int sign = value > 0 ? 1 : (value < 0 ? -1 : 0);
      int reduction = sign * FixedPoint.fpMul(MAX_TURN, amount);
      if (Math.abs(reduction) > Math.abs(value)) {
         return 0;
      } else {
         value -= reduction;
         return value;
      }
   }

   /**
    * Moves a ball a given distance and returns the time it took, updating velocity, spin state[1]
    * and side spin state[0].
    */
   public static final int advanceBy(int[] velocity, int[] state, int[] direction, int distance) {
      // norm2d leaves the unit vector in its first argument and returns the length; the scale
      // calls below rely on that.
      int speed = VecMath.norm2d(velocity, velocity);
      int reach = advanceRound(speed, state[1]);
      int delta = slideTime(speed, state[1]);
      int newSpeed;
      int diff = state[1] - rollingSpin(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int travelled;
      // The slide ends before the distance is covered: finish sliding, then roll the rest at
      // TURN_LIMIT with the spin locked to rolling.
      if (reach < distance) {
         if (reach > 0) {
            speed = subtractScaled(speed, delta, -sign * friction);
         }

         int remaining = distance - reach;
         int extra = computeRatio(speed, remaining);
         newSpeed = subtractScaled(speed, extra, TURN_LIMIT);
         VecMath.scale(velocity, velocity, newSpeed);
         state[1] = rollingSpin(newSpeed);
         state[0] = decaySpin(state[0], delta + extra, MAX_TURN);
         VecMath.norm2d(direction, velocity);
         travelled = delta + extra;
      } else {
         // The whole distance is covered while sliding, so only the slide time to that distance is
         // applied to speed and both spins.
         reach = computeStep(speed, state[1], distance);
         state[1] = updateSpin(state[1], speed, reach, friction);
         state[0] = decaySpin(state[0], reach, MAX_TURN);
         newSpeed = subtractScaled(speed, reach, -sign * friction);
         VecMath.scale(velocity, velocity, newSpeed);
         travelled = reach;
      }

      return travelled;
   }

   /**
    * Steps a ball by time dt and returns true while it rolls and still moves, or when the slide
    * spin crosses its rolling value during the step.
    */
   public static final boolean advance(int dt, int[] velocity, int[] state, int[] direction, boolean locked) {
      int speed = VecMath.norm2d(trackVector, velocity);
      int previous = state[1];
      int target = FixedPoint.fpMul(speed, invScaleQ);
      int length;
      boolean changed;
      // A gap of 16 or more (about 0.00024) counts as sliding; locked forces the rolling branch.
      if (!locked && (state[1] - target <= -16 || state[1] - target >= 16)) {
         changed = false;
         int push = FixedPoint.fpMul(friction, dt);
         int adjust = FixedPoint.fpMul(FixedPoint.fpMul(MAX_RANGE, dt), invBound);
         if (state[1] < target) {
            VecMath.addScaled(velocity, velocity, direction, -push);
            state[1] = FixedPoint.clamp(state[1] + adjust, -spinFactor, spinFactor);
         } else {
            VecMath.addScaled(velocity, velocity, direction, push);
            state[1] -= adjust;
            state[1] = Math.max(state[1], target);
         }

         length = VecMath.len2d(velocity);
      } else {
         // Rolling: speed falls by TURN_LIMIT * dt, never below zero, and the spin and direction
         // follow the new velocity.
         length = Math.max(speed - FixedPoint.fpMul(TURN_LIMIT, dt), 0);
         if (length == 0) {
            changed = false;
         } else {
            changed = true;
         }

         VecMath.scale(velocity, trackVector, length);
         state[1] = FixedPoint.fpMul(length, invScaleQ);
         direction[0] = trackVector[0];
         direction[1] = trackVector[1];
      }

      int newTarget = FixedPoint.fpMul(length, invScaleQ);
      // A change of sign between the gap before and after the step means the spin crossed its
      // rolling value within dt.
      int before = target - previous > 0 ? 1 : (target - previous < 0 ? -1 : 0);
      int after = newTarget - state[1] > 0 ? 1 : (newTarget - state[1] < 0 ? -1 : 0);
      if (before != after && length > 0 && !locked) {
         changed = true;
      }

      // Side spin below 16 in size is left as it is; otherwise it moves toward zero by MAX_TURN *
      // dt, stopping at zero.
      if (state[0] <= -16 || state[0] >= 16) {
         int decay;
         if ((decay = FixedPoint.fpMul(MAX_TURN, dt)) > Math.abs(state[0])) {
            state[0] = 0;
         } else {
            state[0] -= (state[0] > 0 ? 1 : (state[0] < 0 ? -1 : 0)) * decay;
         }
      }

      return changed;
   }

   /**
    * Each vector loses EPSILON (0.05) of their sum; for example, first (1, 0) and second (1, 0)
    * each become (0.9, 0).
    */
   public static final void exchangeSpin(int[] first, int[] second) {
      VecMath.add(tmpVecA, first, second);
      VecMath.scale(tmpVecA, tmpVecA, EPSILON);
      VecMath.sub(first, first, tmpVecA);
      VecMath.sub(second, second, tmpVecA);
   }

   public static final int squareHalf(int value) {
      value = FixedPoint.fpMul(value, value);
      value /= 2;
      return value;
   }

   /**
    * Splits velocity along the normal and across it, and feeds the spin (impulse) into the normal
    * part. The ball leaves at 0.75 of its speed, and the return value is the new spin.
    */
   public static final int reflectVector(int impulse, int[] velocity, int[] normal) {
      int speed = VecMath.norm2d(tmpVecB, velocity);
      int reversed = -impulse;
      // A ball at rest keeps its velocity, and the impulse comes back unchanged.
      if (speed == 0) {
         return impulse;
      } else {
         int along = VecMath.dot2d(tmpVecB, normal);
         tmpVecD[0] = normal[1];
         tmpVecD[1] = -normal[0];
         int across = Math.abs(VecMath.dot2d(tmpVecB, tmpVecD));
         int normalSpeed = FixedPoint.fpMul(speed, Math.abs(along));
         int tangentSpeed = FixedPoint.fpMul(speed, across);
         int offset = FixedPoint.fpMul(reversed, across);
         if (along < 0) {
            offset = -offset;
         }

         // The spin can add or remove at most half the speed from the normal part.
         int halfOffset = FixedPoint.fpMul(offset, HALF);
         int limit = speed >> 1;
         int normalPart = normalSpeed + FixedPoint.clamp(halfOffset, -limit, limit);
         VecMath.scale(tmpVecC, normal, normalPart);
         if (along < 0) {
            tmpVecC[0] = -tmpVecC[0];
            tmpVecC[1] = -tmpVecC[1];
         }

         int tangentPart = tangentSpeed;
         VecMath.scale(tmpVecD, tmpVecD, tangentPart);
         VecMath.add(velocity, tmpVecD, tmpVecC);
         int newSpeed = FixedPoint.sqrt_bits(FixedPoint.fpMul(tangentPart, tangentPart) + FixedPoint.fpMul(normalPart, normalPart));
         int energyLoss = squareHalf(speed) - squareHalf(newSpeed);
         // The spin left is set from its square minus 5 * |energy lost| / baseAngle; it keeps the
         // sign of reversed and takes the root of the absolute value.
         int remainingSquared = FixedPoint.fpMul(reversed, reversed) - FixedPoint.fpMul(5 * Math.abs(energyLoss), invBaseAngle);
         int negative = reversed < 0 ? 1 : 0;
         int remaining = FixedPoint.sqrt_bits(Math.abs(remainingSquared));
         if (negative != 0) {
            remaining = -remaining;
         }

         int ratio = VecMath.divFP(tangentSpeed, speed);
         if (along < 0) {
            ratio = -ratio;
         }

         int result = remaining + FixedPoint.fpMul(FixedPoint.fpMul(normalSpeed, ratio), UNIT);
         // Only the new direction of velocity is kept; its size becomes speed * FRICTION.
         int damped = FixedPoint.fpMul(speed, FRICTION);
         VecMath.norm2d(velocity, velocity);
         VecMath.scale(velocity, velocity, damped);
         return -result;
      }
   }

   /**
    * Moves the component of position along the start-to-end direction out of position and into
    * velocity, unless that component is zero or points backward.
    */
   public static final void collide(int[] position, int[] velocity, int[] start, int[] end) {
      VecMath.sub(tmpVecE, end, start);
      VecMath.norm2d(tmpVecE, tmpVecE);
      int length = VecMath.norm3d(tmpVecF, position);
      int overlap = VecMath.dot2d(tmpVecF, tmpVecE); // tmpVecE[2] is never set: the 3d dot is the 2d one
      // Position points away from the segment's direction, so nothing changes.
      if (overlap <= 0) {
         return;
      }

      overlap = FixedPoint.fpMul(overlap, length);
      VecMath.scale(tmpVecE, tmpVecE, overlap);
      VecMath.add(velocity, velocity, tmpVecE);
      VecMath.sub(position, position, tmpVecE);
   }

   static {
      // Runs after every field initializer, since it comes last in the class; later multiplies by
      // these values act as divisions by baseAngle, halfLineWidth and lineWidth.
      invBaseAngle = VecMath.divFP(65536, baseAngle);
      invScaleQ = VecMath.divFP(65536, TrackGeometry.halfLineWidth);
      invBound = VecMath.divFP(65536, TrackGeometry.lineWidth);
   }
}
