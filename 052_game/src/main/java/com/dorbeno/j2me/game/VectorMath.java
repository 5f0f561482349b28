package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.VectorUtil;

final class VectorMath {
   /**
    * Constants are 16.16 fixed-point values parsed from decimal text.
    */
   public static final int FRICTION = FixedMath.fromString("0.75");
   public static final int DAMPING = FixedMath.fromString("0.95");
   public static final int MAX_SPEED = FixedMath.fromString("48.0");
   /**
    * MAX_RANGE is 5 * 48.0 = 240.0.
    */
   public static final int MAX_RANGE = MAX_SPEED * 5;
   public static final int INV_MAX_SPEED = FixedMath.div(65536, MAX_SPEED);
   public static final int TURN_LIMIT = FixedMath.fromString("5.5");
   public static final int INV_TURN_LIMIT = FixedMath.div(65536, TURN_LIMIT);
   public static final int MAX_TURN = FixedMath.fromString("5.0");
   public static final int EPSILON = FixedMath.fromString("0.05");
   public static final int BOUND = FixedMath.fromString("100.0");
   public static final int LIMIT_A = FixedMath.fromString("170.0");
   public static final int UNIT = FixedMath.fromString("1.0");
   public static final int HALF = FixedMath.fromString("0.5");
   public static final int SPEED_REF = FixedMath.fromString("48.0");
   /**
    * baseAngle depends on World.speedScale, so World must be initialized before this class; the
    * inverses are filled in the static block below.
    */
   public static int baseAngle = FixedMath.multiply(World.speedScale, World.speedScale);
   public static int invBaseAngle;
   public static int invScaleQ;
   public static int invBound;
   private static int[] tmpVecA = new int[2];
   private static int[] tmpVecB = new int[2];
   private static int[] tmpVecC = new int[2];
   private static int[] tmpVecD = new int[2];
   private static int[] tmpVecE = new int[3];
   private static int[] tmpVecF = new int[3];
   private static int[] trackVector = new int[2];

   public static final int normalizeAngle(int value) {
      int scaled = FixedMath.multiply(value, invScaleQ);
      return scaled;
   }

   /**
    * Returns value * projectScalar(value) / 2 in fixed point.
    */
   public static final int halfDelta(int value) {
      int product = FixedMath.mul(value, projectScalar(value));
      return product / 2;
   }

   public static final int projectScalar(int value) {
      int ratio = FixedMath.mul(value, INV_TURN_LIMIT);
      int step = stepIndex(ratio);
      // 3276 is one 1/20 step, so this undoes the rounding-up in stepIndex; the result never goes
      // negative.
      step -= 3276;
      step = FixedMath.max(step, 0);
      return step;
   }

   /**
    * Zero when target already equals the normalized speed; otherwise the sign of the difference
    * picks the direction of the step.
    */
   public static final int computeDelta(int speed, int target) {
      int diff = target - normalizeAngle(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      if (sign == 0) {
         return 0;
      } else {
         diff = FixedMath.mul(World.speedScale, target) - speed;
         diff = FixedMath.mul(diff, 18724);
         diff = FixedMath.mul(diff, INV_MAX_SPEED * sign);
         return stepIndex(diff);
      }
   }

   /**
    * Negative input gives 0. Otherwise the value is rounded up to the next multiple of 1/20, e.g.
    * 0.12 gives step 2 and returns 3 * 3276, about 0.15.
    */
   public static final int stepIndex(int value) {
      if (value < 0) {
         return 0;
      } else {
         // round up to the next 1/20 step
         int step = value * 20 >> 16;
         return FixedMath.multiply(step + 1 << 16, 3276);
      }
   }

   public static final int computeRatio(int speed, int distance) {
      int base = FixedMath.mul(speed, INV_TURN_LIMIT);
      // Solves the quadratic for time under TURN_LIMIT deceleration; a negative radicand goes to
      // FixedMath.sqrt unchanged.
      int root = FixedMath.sqrt(FixedMath.multiply(speed, speed) - 2 * FixedMath.mul(TURN_LIMIT, distance));
      root = FixedMath.mul(root, INV_TURN_LIMIT);
      int sum = base + root;
      int difference = base - root;
      // Prefers the smaller root, falling back to the larger when the smaller is negative.
      int ratio = FixedMath.min(sum, difference);
      if (ratio < 0) {
         ratio = FixedMath.max(sum, difference);
      }

      return stepIndex(ratio);
   }

   public static final int computeStep(int speed, int target, int height) {
      int diff = target - normalizeAngle(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int base = -FixedMath.mul(speed, INV_MAX_SPEED * sign);
      // Computed in long because speed squared in 16.16 can overflow an int before the shift.
      long discriminant = ((long)speed * speed >> 16) + 2 * sign * FixedMath.multiply(MAX_SPEED, height);
      int root = FixedMath.mul(FixedMath.sqrtLong(discriminant), INV_MAX_SPEED * sign);
      int sum = base + root;
      int difference = base - root;
      int step = FixedMath.min(sum, difference);
      if (step < 0) {
         step = FixedMath.max(sum, difference);
      }

      return stepIndex(step);
   }

   /**
    * Uses -BOUND as the target, so sign is fixed by how normalizeAngle(speed) compares with
    * -100.0.
    */
   public static final int computeLimitedDelta(int speed, int height) {
      int step = computeStep(speed, -BOUND, height);
      int delta = FixedMath.mul(MAX_RANGE, step);
      delta = FixedMath.mul(delta, invBound);
      delta = -FixedMath.div(delta, BOUND);
      return delta;
   }

   public static final int advanceClamped(int speed, int target) {
      int delta = computeDelta(speed, target);
      int diff = target - normalizeAngle(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int next = speed + FixedMath.mul(MAX_SPEED, delta) * sign;
      int average = (next + speed) / 2;
      int total = FixedMath.mul(average, delta) + halfDelta(FixedMath.max(next, 0));
      return FixedMath.max(total, 0);
   }

   public static final int advanceFloor(int speed, int target) {
      int delta = computeDelta(speed, target);
      int diff = target - normalizeAngle(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      speed += FixedMath.mul(MAX_SPEED, delta) * sign;
      speed = FixedMath.max(speed, 0);
      speed = projectScalar(speed);
      speed += delta;
      speed = FixedMath.max(speed, 0);
      return speed;
   }

   public static final int advanceRound(int speed, int target) {
      int delta = computeDelta(speed, target);
      int diff = target - normalizeAngle(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int next = speed + FixedMath.mul(MAX_SPEED, delta) * sign;
      int average = (next + speed) / 2;
      average = FixedMath.mul(average, delta);
      average = FixedMath.max(average, 0);
      return average;
   }

   public static final int subtractScaled(int value, int factor, int amount) {
      int result = value - FixedMath.mul(amount, factor);
      return result;
   }

   public static final int reduceTowards(int value, int speed, int amount, int factor) {
      int diff = value - normalizeAngle(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      // The reduction is multiplied by 5 and then by invBound, so the change depends on
      // World.rateScale.
      int reduction = 5 * sign * FixedMath.mul(amount, factor);
      return value - FixedMath.mul(reduction, invBound);
   }

   /**
    * Pulls value toward zero by MAX_TURN * amount and returns 0 instead of overshooting past zero;
    * limit is not read.
    */
   public static final int clampDelta(int value, int amount, int limit) {
      int sign = value > 0 ? 1 : (value < 0 ? -1 : 0);
      int reduction = sign * FixedMath.mul(MAX_TURN, amount);
      if (FixedMath.abs(reduction) > FixedMath.abs(value)) {
         return 0;
      } else {
         value -= reduction;
         return value;
      }
   }

   /**
    * velocity is normalized in place first and rescaled to the new speed at the end. When the
    * whole distance is not covered by the first phase, the remainder is spent decelerating at
    * TURN_LIMIT.
    */
   public static final int steerVector(int[] velocity, int[] state, int[] direction, int distance) {
      int speed = VectorUtil.normalize(velocity, velocity);
      int reach = advanceRound(speed, state[1]);
      int delta = computeDelta(speed, state[1]);
      int newSpeed;
      int diff = state[1] - normalizeAngle(speed);
      int sign = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int travelled;
      if (reach < distance) {
         if (reach > 0) {
            // The first phase's speed change is applied only when it covered some distance.
            speed = subtractScaled(speed, delta, -sign * MAX_SPEED);
         }

         int remaining = distance - reach;
         int extra = computeRatio(speed, remaining);
         newSpeed = subtractScaled(speed, extra, TURN_LIMIT);
         VectorUtil.scale(velocity, velocity, newSpeed);
         state[1] = normalizeAngle(newSpeed);
         state[0] = clampDelta(state[0], delta + extra, MAX_TURN);
         VectorUtil.normalize(direction, velocity);
         travelled = delta + extra;
      } else {
         reach = computeStep(speed, state[1], distance);
         state[1] = reduceTowards(state[1], speed, reach, MAX_SPEED);
         state[0] = clampDelta(state[0], reach, MAX_TURN);
         newSpeed = subtractScaled(speed, reach, -sign * MAX_SPEED);
         VectorUtil.scale(velocity, velocity, newSpeed);
         travelled = reach;
      }

      return travelled;
   }

   public static final boolean updateTrack(int dt, int[] velocity, int[] state, int[] direction, boolean locked) {
      // trackVector keeps the unit direction for the coast branch; being static, this method is
      // not reentrant.
      int speed = VectorUtil.normalize(trackVector, velocity);
      int previous = state[1];
      int target = FixedMath.multiply(speed, invScaleQ);
      int length;
      boolean changed;
      // A gap of under 16 raw units, about 0.00024, counts as reached, so tiny rounding
      // differences do not trigger a push.
      if (!locked && (state[1] - target <= -16 || state[1] - target >= 16)) {
         changed = false;
         int push = FixedMath.multiply(MAX_SPEED, dt);
         int adjust = FixedMath.multiply(FixedMath.multiply(MAX_RANGE, dt), invBound);
         if (state[1] < target) {
            VectorUtil.addScaled(velocity, velocity, direction, -push);
            state[1] = FixedMath.clamp(state[1] + adjust, -BOUND, BOUND);
         } else {
            VectorUtil.addScaled(velocity, velocity, direction, push);
            state[1] -= adjust;
            // When decreasing, state[1] stops at the target rather than passing it.
            state[1] = FixedMath.max(state[1], target);
         }

         length = VectorUtil.length(velocity);
      } else {
         length = FixedMath.max(speed - FixedMath.multiply(TURN_LIMIT, dt), 0);
         if (length == 0) {
            changed = false;
         } else {
            changed = true;
         }

         VectorUtil.scale(velocity, trackVector, length);
         state[1] = FixedMath.multiply(length, invScaleQ);
         direction[0] = trackVector[0];
         direction[1] = trackVector[1];
      }

      int newTarget = FixedMath.multiply(length, invScaleQ);
      int before = target - previous > 0 ? 1 : (target - previous < 0 ? -1 : 0);
      int after = newTarget - state[1] > 0 ? 1 : (newTarget - state[1] < 0 ? -1 : 0);
      // A flip in the sign of the gap between target and state reports a change, unless stopped or
      // locked.
      if (before != after && length > 0 && !locked) {
         changed = true;
      }

      // Turn decays toward zero by MAX_TURN * dt per call and snaps to zero instead of changing
      // sign.
      if (state[0] <= -16 || state[0] >= 16) {
         int decay;
         if ((decay = FixedMath.multiply(MAX_TURN, dt)) > FixedMath.abs(state[0])) {
            state[0] = 0;
         } else {
            state[0] -= (state[0] > 0 ? 1 : (state[0] < 0 ? -1 : 0)) * decay;
         }
      }

      return changed;
   }

   /**
    * Both vectors lose 0.05 of their sum, which pulls them toward each other's opposite equally.
    */
   public static final void rotateVectors(int[] first, int[] second) {
      VectorUtil.add(tmpVecA, first, second);
      VectorUtil.scale(tmpVecA, tmpVecA, EPSILON);
      VectorUtil.sub(first, first, tmpVecA);
      VectorUtil.sub(second, second, tmpVecA);
   }

   public static final int squareHalf(int value) {
      value = FixedMath.multiply(value, value);
      value /= 2;
      return value;
   }

   /**
    * tmpVecB, tmpVecC and tmpVecD are shared scratch arrays, so calls must not overlap. Zero speed
    * returns the impulse untouched.
    */
   public static final int projectVector(int impulse, int[] velocity, int[] normal) {
      int speed = VectorUtil.normalize(tmpVecB, velocity);
      int reversed = -impulse;
      if (speed == 0) {
         return impulse;
      } else {
         int along = VectorUtil.dot(tmpVecB, normal);
         // tmpVecD is the normal rotated by 90 degrees, giving the tangent axis.
         tmpVecD[0] = normal[1];
         tmpVecD[1] = -normal[0];
         int across = FixedMath.abs(VectorUtil.dot(tmpVecB, tmpVecD));
         int normalSpeed = FixedMath.mul(speed, FixedMath.abs(along));
         int tangentSpeed = FixedMath.mul(speed, across);
         int offset = FixedMath.mul(reversed, across);
         if (along < 0) {
            offset = -offset;
         }

         int halfOffset = FixedMath.mul(offset, HALF);
         // The normal adjustment is capped at half the incoming speed.
         int limit = speed >> 1;
         int normalPart = normalSpeed + FixedMath.clamp(halfOffset, -limit, limit);
         VectorUtil.scale(tmpVecC, normal, normalPart);
         if (along < 0) {
            tmpVecC[0] = -tmpVecC[0];
            tmpVecC[1] = -tmpVecC[1];
         }

         int tangentPart = tangentSpeed;
         VectorUtil.scale(tmpVecD, tmpVecD, tangentPart);
         VectorUtil.add(velocity, tmpVecD, tmpVecC);
         int newSpeed = FixedMath.sqrt(FixedMath.multiply(tangentPart, tangentPart) + FixedMath.multiply(normalPart, normalPart));
         int energyLoss = squareHalf(speed) - squareHalf(newSpeed);
         // Uses the magnitude of the energy change, so a gain reduces the result the same as a
         // loss; the root is of an absolute value and the impulse's sign is restored after.
         int remainingSquared = FixedMath.multiply(reversed, reversed) - FixedMath.multiply(5 * FixedMath.abs(energyLoss), invBaseAngle);
         int negative = reversed < 0 ? 1 : 0;
         int remaining = FixedMath.sqrt(FixedMath.abs(remainingSquared));
         if (negative != 0) {
            remaining = -remaining;
         }

         int ratio = FixedMath.div(tangentSpeed, speed);
         if (along < 0) {
            ratio = -ratio;
         }

         int result = remaining + FixedMath.mul(FixedMath.mul(normalSpeed, ratio), UNIT);
         // velocity is overwritten at the end with the old direction at 0.75 of the old speed,
         // replacing the combined vector built above.
         int damped = FixedMath.mul(speed, FRICTION);
         VectorUtil.normalize(velocity, velocity);
         VectorUtil.scale(velocity, velocity, damped);
         return -result;
      }
   }

   public static final void applyCorrection(int[] position, int[] velocity, int[] start, int[] end, int weight) {
      VectorUtil.sub(tmpVecE, end, start);
      VectorUtil.normalize(tmpVecE, tmpVecE);
      int length = VectorUtil.normalize3(tmpVecF, position);
      int overlap = VectorUtil.dot3(tmpVecF, tmpVecE);
      // Only motion along the start-to-end direction is corrected; zero or opposite overlap leaves
      // both arrays unchanged.
      if (overlap <= 0) {
         return;
      }

      overlap = FixedMath.mul(overlap, length);
      VectorUtil.scale(tmpVecE, tmpVecE, overlap);
      VectorUtil.add(velocity, velocity, tmpVecE);
      VectorUtil.sub(position, position, tmpVecE);
   }

   static {
      // Runs after the field initializers, so baseAngle is already set.
      invBaseAngle = FixedMath.div(65536, baseAngle);
      invScaleQ = FixedMath.div(65536, World.speedScale);
      invBound = FixedMath.div(65536, World.rateScale);
   }
}
