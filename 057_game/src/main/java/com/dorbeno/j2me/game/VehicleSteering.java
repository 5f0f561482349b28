/*
 * Simulates driving physics in 16.16 fixed point: the wheel spin against the ground speed, slip
 * and coasting over a frame or a distance, body spin from sideways sliding, and the velocity
 * exchange in a collision. Times come from constant-acceleration formulas, using topSpeed as the
 * rate while matching spin and turnRate as the rate while coasting. ramp rounds each time up to a
 * 0.05 step. computeSteer supplies the matching time used by advance, coast and computeSlip, while
 * updateWheel advances one frame of length dt. Every method shares the static scratch arrays, so
 * calls must not run at the same time.
 */
package com.dorbeno.j2me.game;

import unnamed.Rect;

// Fixed-point (16.16) driving physics helpers.
final class VehicleSteering {
   /**
    * stepBody multiplies the body speed by this factor, 0.75, at the end of each call.
    */
   private static int drag = com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.75");
   public static final int damping = com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.95");
   public static final int topSpeed = com.dorbeno.j2me.lib.sys.FixedPoint.parse("48.0");
   /**
    * This is 240.0, which updateWheel and brake use to change wheel spin. Multiplying by the plain
    * integer 5 needs no fixed-point shift.
    */
   private static int accelLimit = topSpeed * 5;
   /**
    * 2^32 divided by a 16.16 value gives its 16.16 reciprocal, so 4294967296 / 3145728 = 1365,
    * about 1/48. Multiplying by it replaces a division.
    */
   private static int invTopSpeed = (int)(4294967296L / (long)topSpeed);
   private static int turnRate = com.dorbeno.j2me.lib.sys.FixedPoint.parse("5.5");
   /**
    * The reciprocal of 5.5 is 11915 raw, about 0.1818. It turns a speed into the time needed to
    * shed it at turnRate.
    */
   private static int invTurnRate = (int)(4294967296L / (long)turnRate);
   public static final int steerLimit = com.dorbeno.j2me.lib.sys.FixedPoint.parse("5.0");
   private static int smoothing = com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.05");
   public static final int limit = com.dorbeno.j2me.lib.sys.FixedPoint.parse("100.0");
   public static final int maxRange = com.dorbeno.j2me.lib.sys.FixedPoint.parse("200.0");
   private static int gain = com.dorbeno.j2me.lib.sys.FixedPoint.parse("1.0");
   private static int turnBias = com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.5");
   public static final int speedCap = com.dorbeno.j2me.lib.sys.FixedPoint.parse("48.0");
   /**
    * This is mass squared, with the product shifted back into 16.16. Its reciprocal divides the
    * energy term in stepBody.
    */
   private static int massSquared = (int)((long)ViewConfig.mass * (long)ViewConfig.mass >> 16);
   private static int invMassSquared = (int)(4294967296L / (long)massSquared);
   private static int invMass = (int)(4294967296L / (long)ViewConfig.mass);
   /**
    * brake, dampen and updateWheel multiply by this value to divide a spin change by
    * ViewConfig.speedCap.
    */
   private static int invSpeedCap = (int)(4294967296L / (long)ViewConfig.speedCap);
   /**
    * These scratch buffers are static and reused on every call. A later call overwrites whatever
    * an earlier one left in them.
    */
   private static int[] scratchA = new int[2];
   private static int[] scratchB = new int[2];
   private static int[] scratchC = new int[2];
   private static int[] scratchD = new int[2];
   private static int[] scratchE = new int[3];
   private static int[] scratchF = new int[3];
   private static int[] scratchG = new int[2];

   /**
    * Divides a ground speed by ViewConfig.mass, using a reciprocal multiply, so it can be compared
    * with wheel[1].
    */
   public static int scale(int speed) {
      return (int)((long)speed * (long)invMass >> 16);
   }

   /**
    * Gives the time to coast to rest at turnRate, rounded up by ramp and then reduced by one 0.05
    * step, never below zero. For example, a speed of 11.0 gives 2.0, ramp gives 41 * 3276 (about
    * 2.05), and the result is 131040 (about 2.0).
    */
   private static int headroom(int speed) {
      int scaled = ((speed ^ invTurnRate) & 0x8000000) != 0 ? -(int)((long)-speed * (long)invTurnRate >> 16)
            : (int)((long)speed * (long)invTurnRate >> 16);
      int result = ramp(scaled) - 3276;
      if (result > 0) {
         return result;
      }
      return 0;
   }

   /**
    * Finds how long the speed must change at topSpeed for scale(speed) to reach target. The sign
    * of the gap picks the sign of invScale, so the quotient comes out positive when the speed is
    * heading toward the target.
    */
   public static int computeSteer(int speed, int target) {
      int diff = target - scale(speed);
      int direction = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      // If the wheel and ground speeds already agree, no matching time is needed. This also keeps
      // a zero invScale out of the product.
      if (direction == 0) {
         return 0;
      } else {
         int invScale = invTopSpeed * direction;
         int offset = (((ViewConfig.mass ^ target) & 0x8000000) != 0 ? -(int)((long)-ViewConfig.mass * (long)target >> 16)
               : (int)((long)ViewConfig.mass * (long)target >> 16)) - speed;
         int scaled = ((offset ^ 0x4924) & 0x8000000) != 0 ? -(int)((long)-offset * 18724L >> 16)
               : (int)((long)offset * 18724L >> 16);
         int result = ((scaled ^ invScale) & 0x8000000) != 0 ? -(int)((long)-scaled * (long)invScale >> 16)
               : (int)((long)scaled * (long)invScale >> 16);
         // A negative product becomes 0 in ramp, and any other value gives at least one 0.05 step.
         return ramp(result);
      }
   }

   // Rounds up to the next 0.05 step; negative input gives 0.
   private static int ramp(int value) {
      if (value < 0) {
         return 0;
      }
      // steps is floor(value * 20), and the result is (steps + 1) * 3276. For example, 0.12 (raw
      // 7864) gives 2 steps and returns 9828 (about 0.15). Zero returns one full step, and a value
      // already on a step still moves up one.
      int steps = value * 20 >> 16;
      int stepped = steps + 1 << 16;
      return (int)((long)stepped * 3276L >> 16);
   }

   /**
    * Solves distance = v*t + a*t²/2 for t, where a = ±topSpeed follows the sign of the speed gap,
    * giving t = (-v ± sqrt(v² + 2*a*distance)) / a.
    */
   private static int estimateDelta(int speed, int target, int distance) {
      int diff = target - scale(speed);
      int direction = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int invScale = invTopSpeed * direction;
      int base = -(((speed ^ invScale) & 0x8000000) != 0 ? -(int)((long)-speed * (long)invScale >> 16)
            : (int)((long)speed * (long)invScale >> 16));
      // The long sum keeps v² plus the 2*a*d term from overflowing before sqrtLong.
      long discriminant = ((long)speed * (long)speed >> 16) + direction * 2 * (int)((long)topSpeed * (long)distance >> 16);
      int root = com.dorbeno.j2me.lib.sys.FixedPoint.sqrtLong(discriminant);
      int spread = ((root ^ invScale) & 0x8000000) != 0 ? -(int)((long)-root * (long)invScale >> 16)
            : (int)((long)root * (long)invScale >> 16);
      int later = base + spread;
      int earlier = base - spread;
      // Takes the smaller root as the first time the distance is reached. If that root is
      // negative, it falls back to the larger one.
      int time = later < earlier ? later : earlier;
      if (time < 0) {
         time = later > earlier ? later : earlier;
      }

      return ramp(time);
   }

   /**
    * Gets the time to cover distance while heading toward -limit, converts it into a spin change
    * of accelLimit * time / ViewConfig.speedCap, and returns that change as a negated 16.16
    * fraction of limit.
    */
   public static int brake(int speed, int distance) {
      int time = estimateDelta(speed, -limit, distance);
      int scaled = ((accelLimit ^ time) & 0x8000000) != 0 ? -(int)((long)-accelLimit * (long)time >> 16)
            : (int)((long)accelLimit * (long)time >> 16);
      int change = ((scaled ^ invSpeedCap) & 0x8000000) != 0 ? -(int)((long)-scaled * (long)invSpeedCap >> 16)
            : (int)((long)scaled * (long)invSpeedCap >> 16);
      return -(int)(((long)change << 16) / (long)limit);
   }

   /**
    * Returns the distance covered while speed changes to match target, using the average speed
    * times the time, plus the distance of the coast after it. The coast distance is the end speed
    * times the coast time, halved, because the speed falls linearly to zero.
    */
   public static int advance(int speed, int target) {
      int time = computeSteer(speed, target);
      int diff = target - scale(speed);
      int direction = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int reached = speed + (((topSpeed ^ time) & 0x8000000) != 0 ? -(int)((long)-topSpeed * (long)time >> 16)
            : (int)((long)topSpeed * (long)time >> 16)) * direction;
      int average = (reached + speed) / 2;
      int covered = ((average ^ time) & 0x8000000) != 0 ? -(int)((long)-average * (long)time >> 16)
            : (int)((long)average * (long)time >> 16);
      // A negative end speed counts as zero, so reversing adds no coast distance.
      int remaining = reached > 0 ? reached : 0;
      int extra = headroom(remaining);
      int coasted = (((remaining ^ extra) & 0x8000000) != 0 ? -(int)((long)-remaining * (long)extra >> 16)
            : (int)((long)remaining * (long)extra >> 16)) / 2;
      if (covered + coasted > 0) {
         return covered + coasted;
      }
      return 0;
   }

   /**
    * This is the time counterpart of advance: the matching time plus the coast time at the end
    * speed, clamped at zero.
    */
   public static int coast(int speed, int target) {
      int time = computeSteer(speed, target);
      int diff = target - scale(speed);
      int direction = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      int reached = speed + (((topSpeed ^ time) & 0x8000000) != 0 ? -(int)((long)-topSpeed * (long)time >> 16)
            : (int)((long)topSpeed * (long)time >> 16)) * direction;
      int extra = headroom(reached > 0 ? reached : 0);
      if (time + extra > 0) {
         return time + extra;
      }
      return 0;
   }

   /**
    * Returns value - rate*factor. Callers pass -direction*topSpeed so that a speed moves toward
    * its target over factor time.
    */
   private static int subtractScaled(int value, int factor, int rate) {
      return value - (((rate ^ factor) & 0x8000000) != 0 ? -(int)((long)-rate * (long)factor >> 16)
            : (int)((long)rate * (long)factor >> 16));
   }

   /**
    * Moves wheelSpeed back against its gap to scale(speed) by 5 * time * rate /
    * ViewConfig.speedCap. A zero gap leaves it unchanged.
    */
   public static int dampen(int wheelSpeed, int speed, int time, int rate) {
      int diff = wheelSpeed - scale(speed);
      int amount = (diff > 0 ? 1 : (diff < 0 ? -1 : 0)) * 5
            * (((time ^ rate) & 0x8000000) != 0 ? -(int)((long)-time * (long)rate >> 16) : (int)((long)time * (long)rate >> 16));
      return wheelSpeed - (((amount ^ invSpeedCap) & 0x8000000) != 0 ? -(int)((long)-amount * (long)invSpeedCap >> 16)
            : (int)((long)amount * (long)invSpeedCap >> 16));
   }

   /**
    * Pulls value toward zero by steerLimit*time and snaps it to 0 instead of letting it cross
    * zero. With value 10.0, time 1.0 gives 5.0, while time 3.0 would step 15.0 and so returns 0.
    */
   public static int moveToward(int value, int time) {
      int direction = value > 0 ? 1 : (value < 0 ? -1 : 0);
      int step = direction * (((steerLimit ^ time) & 0x8000000) != 0 ? -(int)((long)-steerLimit * (long)time >> 16)
            : (int)((long)steerLimit * (long)time >> 16));
      if ((step < 0 ? -step : step) > (value < 0 ? -value : value)) {
         return 0;
      }
      return value - step;
   }

   /**
    * Moves a body over distance. It first matches the ground speed to the wheel speed wheel[1],
    * then coasts at turnRate for whatever distance remains. It rewrites velocity, wheel and, in
    * the coasting branch, heading, and it returns the time used.
    */
   public static int computeSlip(int[] velocity, int[] wheel, int[] heading, int distance) {
      int length = Rect.normalize(velocity, velocity);
      int speed = length;
      int wheelSpeed = wheel[1];
      int accelTime = computeSteer(length, wheelSpeed);
      int startDiff = wheelSpeed - scale(length);
      int reached = length + (((topSpeed ^ accelTime) & 0x8000000) != 0 ? -(int)((long)-topSpeed * (long)accelTime >> 16)
            : (int)((long)topSpeed * (long)accelTime >> 16)) * (startDiff > 0 ? 1 : (startDiff < 0 ? -1 : 0));
      int average = (reached + length) / 2;
      int covered = ((average ^ accelTime) & 0x8000000) != 0 ? -(int)((long)-average * (long)accelTime >> 16)
            : (int)((long)average * (long)accelTime >> 16);
      int accelDistance = covered > 0 ? covered : 0;
      int time = computeSteer(speed, wheel[1]);
      int diff = wheel[1] - scale(speed);
      int direction = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
      // This branch is taken when the matching phase finishes before the distance runs out.
      if (accelDistance < distance) {
         if (accelDistance > 0) {
            // The speed only takes its matched value if the matching phase covered some ground.
            speed = subtractScaled(speed, time, -direction * topSpeed);
         }

         int rest = distance - accelDistance;
         int current = speed;
         int base = ((speed ^ invTurnRate) & 0x8000000) != 0 ? -(int)((long)-current * (long)invTurnRate >> 16)
               : (int)((long)current * (long)invTurnRate >> 16);
         // Solves rest = v*t - turnRate*t²/2, so t = (v ± sqrt(v² - 2*turnRate*rest)) / turnRate.
         // Below, the smaller non-negative root is kept.
         int root = com.dorbeno.j2me.lib.sys.FixedPoint.sqrt((int)((long)current * (long)current >> 16)
               - 2 * (((turnRate ^ rest) & 0x8000000) != 0 ? -(int)((long)-turnRate * (long)rest >> 16)
               : (int)((long)turnRate * (long)rest >> 16)));
         int spread = ((root ^ invTurnRate) & 0x8000000) != 0 ? -(int)((long)-root * (long)invTurnRate >> 16)
               : (int)((long)root * (long)invTurnRate >> 16);
         int later = base + spread;
         int earlier = base - spread;
         int slideTime = later < earlier ? later : earlier;
         if (slideTime < 0) {
            slideTime = later > earlier ? later : earlier;
         }

         int coastTime = ramp(slideTime);
         int finalSpeed = subtractScaled(speed, coastTime, turnRate);
         velocity[0] = ((velocity[0] ^ finalSpeed) & 0x8000000) != 0 ? -(int)((long)-velocity[0] * (long)finalSpeed >> 16)
               : (int)((long)velocity[0] * (long)finalSpeed >> 16);
         velocity[1] = ((velocity[1] ^ finalSpeed) & 0x8000000) != 0 ? -(int)((long)-velocity[1] * (long)finalSpeed >> 16)
               : (int)((long)velocity[1] * (long)finalSpeed >> 16);
         wheel[1] = scale(finalSpeed);
         wheel[0] = moveToward(wheel[0], time + coastTime);
         // heading follows the final velocity only in this branch, and the other branch leaves it
         // unchanged.
         Rect.normalize(heading, velocity);
         return time + coastTime;
      } else {
         // The distance ends while the speed is still matching, so the time comes from
         // estimateDelta over the whole distance. The wheel spin is then damped by that same time.
         int brakeTime = estimateDelta(speed, wheel[1], distance);
         wheel[1] = dampen(wheel[1], speed, brakeTime, topSpeed);
         wheel[0] = moveToward(wheel[0], brakeTime);
         int finalSpeed = subtractScaled(speed, brakeTime, -direction * topSpeed);
         velocity[0] = ((velocity[0] ^ finalSpeed) & 0x8000000) != 0 ? -(int)((long)-velocity[0] * (long)finalSpeed >> 16)
               : (int)((long)velocity[0] * (long)finalSpeed >> 16);
         velocity[1] = ((velocity[1] ^ finalSpeed) & 0x8000000) != 0 ? -(int)((long)-velocity[1] * (long)finalSpeed >> 16)
               : (int)((long)velocity[1] * (long)finalSpeed >> 16);
         return brakeTime;
      }
   }

   // 16 is the fixed-point tolerance below which wheel and ground speed count as equal.
   public static boolean updateWheel(int dt, int[] velocity, int[] wheel, int[] heading, boolean locked) {
      // Advances one frame. If the wheel spin and the ground speed differ by 16 raw units or more
      // and the wheel is not locked, the wheel slips. The push along heading and the spin change
      // both scale with dt. Otherwise the body rolls and loses turnRate*dt of speed.
      int length = Rect.normalize(scratchG, velocity);
      int previousWheel = wheel[1];
      int groundWheel = (int)((long)length * (long)invMass >> 16);
      int newLength;
      boolean result;
      // A locked wheel always takes the rolling branch, whatever the difference.
      if (!locked && (wheel[1] - groundWheel <= -16 || wheel[1] - groundWheel >= 16)) {
         result = false;
         int push = (int)((long)topSpeed * (long)dt >> 16);
         int accel = (int)((long)accelLimit * (long)dt >> 16);
         int spinChange = (int)((long)accel * (long)invSpeedCap >> 16);
         // When the wheel spins slower than the ground, the body is pushed back along heading and
         // the spin rises, clamped to ±limit.
         if (wheel[1] < groundWheel) {
            velocity[0] += ((heading[0] ^ -push) & 0x8000000) != 0 ? -(int)((long)-heading[0] * (long)-push >> 16)
                  : (int)((long)heading[0] * (long)-push >> 16);
            velocity[1] += ((heading[1] ^ -push) & 0x8000000) != 0 ? -(int)((long)-heading[1] * (long)-push >> 16)
                  : (int)((long)heading[1] * (long)-push >> 16);
            wheel[1] = wheel[1] + spinChange < -limit ? -limit : (wheel[1] + spinChange > limit ? limit : wheel[1] + spinChange);
         } else {
            velocity[0] += ((heading[0] ^ push) & 0x8000000) != 0 ? -(int)((long)-heading[0] * (long)push >> 16)
                  : (int)((long)heading[0] * (long)push >> 16);
            velocity[1] += ((heading[1] ^ push) & 0x8000000) != 0 ? -(int)((long)-heading[1] * (long)push >> 16)
                  : (int)((long)heading[1] * (long)push >> 16);
            // When the wheel spins faster, the body is pushed forward and the spin falls, but
            // never below the ground's wheel speed, so it cannot overshoot.
            wheel[1] -= spinChange;
            wheel[1] = wheel[1] > groundWheel ? wheel[1] : groundWheel;
         }

         newLength = Rect.length(velocity);
      } else {
         // Rolling loses turnRate*dt of speed. For example, with dt 0.1 the speed drops by 0.55
         // and stops at zero.
         int slowed = length - (int)((long)turnRate * (long)dt >> 16);
         newLength = slowed > 0 ? slowed : 0;
         if (newLength == 0) {
            result = false;
         } else {
            result = true;
         }

         velocity[0] = ((scratchG[0] ^ newLength) & 0x8000000) != 0 ? -(int)((long)-scratchG[0] * (long)newLength >> 16)
               : (int)((long)scratchG[0] * (long)newLength >> 16);
         velocity[1] = ((scratchG[1] ^ newLength) & 0x8000000) != 0 ? -(int)((long)-scratchG[1] * (long)newLength >> 16)
               : (int)((long)scratchG[1] * (long)newLength >> 16);
         // The spin is matched to the ground exactly, and heading takes the direction of motion
         // left in scratchG.
         wheel[1] = (int)((long)newLength * (long)invMass >> 16);
         heading[0] = scratchG[0];
         heading[1] = scratchG[1];
      }

      int newGroundWheel = (int)((long)newLength * (long)invMass >> 16);
      int before = groundWheel - previousWheel;
      int after = newGroundWheel - wheel[1];
      // If the gap between ground and wheel changes sign during a slipping step, the two speeds
      // crossed, and a moving, unlocked wheel then reports true as well.
      if ((before > 0 ? 1 : (before < 0 ? -1 : 0)) != (after > 0 ? 1 : (after < 0 ? -1 : 0)) && newLength > 0 && !locked) {
         result = true;
      }

      // The steering value wheel[0] decays toward zero at steerLimit per unit time. Values within
      // 16 raw units are left as they are.
      if (wheel[0] <= -16 || wheel[0] >= 16) {
         int decay = (int)((long)steerLimit * (long)dt >> 16);
         if (decay > (wheel[0] < 0 ? -wheel[0] : wheel[0])) {
            wheel[0] = 0;
         } else {
            wheel[0] -= (wheel[0] > 0 ? 1 : (wheel[0] < 0 ? -1 : 0)) * decay;
         }
      }

      // The result is true when the wheel rolled with nonzero speed or when the ground and wheel
      // speeds crossed during the step.
      return result;
   }

   /**
    * Takes smoothing (0.05) of the vector sum and subtracts it from both vectors. For example,
    * first (2,0) and second (4,0) become (1.7,0) and (3.7,0), so their sum drops by 10%.
    */
   public static void applyCorrection(int[] first, int[] second) {
      scratchA[0] = first[0] + second[0];
      scratchA[1] = first[1] + second[1];
      scratchA[0] = ((scratchA[0] ^ smoothing) & 0x8000000) != 0 ? -(int)((long)-scratchA[0] * (long)smoothing >> 16)
            : (int)((long)scratchA[0] * (long)smoothing >> 16);
      scratchA[1] = ((scratchA[1] ^ smoothing) & 0x8000000) != 0 ? -(int)((long)-scratchA[1] * (long)smoothing >> 16)
            : (int)((long)scratchA[1] * (long)smoothing >> 16);
      first[0] -= scratchA[0];
      first[1] -= scratchA[1];
      second[0] -= scratchA[0];
      second[1] -= scratchA[1];
   }

   // Half of the fixed-point square.
   private static int square(int value) {
      int result = (int)((long)value * (long)value >> 16);
      result /= 2;
      return result;
   }

   /**
    * Splits the velocity into parts along axis and along its perpendicular (axis[1], -axis[0]).
    * Spin pushes the forward part, slip turns into spin, and the result is scaled by drag. The
    * method returns the new spin.
    */
   public static int stepBody(int spin, int[] velocity, int[] axis) {
      int length = Rect.normalize(scratchB, velocity);
      int counterSpin = -spin;
      // A body at rest keeps its spin, and this also keeps the later division by length from
      // dividing by zero.
      if (length == 0) {
         return spin;
      } else {
         int along = (((scratchB[0] ^ axis[0]) & 0x8000000) != 0 ? -(int)((long)-scratchB[0] * (long)axis[0] >> 16)
               : (int)((long)scratchB[0] * (long)axis[0] >> 16))
               + (((scratchB[1] ^ axis[1]) & 0x8000000) != 0 ? -(int)((long)-scratchB[1] * (long)axis[1] >> 16)
               : (int)((long)scratchB[1] * (long)axis[1] >> 16));
         scratchD[0] = axis[1];
         scratchD[1] = -axis[0];
         int side = (((scratchB[0] ^ scratchD[0]) & 0x8000000) != 0 ? -(int)((long)-scratchB[0] * (long)scratchD[0] >> 16)
               : (int)((long)scratchB[0] * (long)scratchD[0] >> 16))
               + (((scratchB[1] ^ scratchD[1]) & 0x8000000) != 0 ? -(int)((long)-scratchB[1] * (long)scratchD[1] >> 16)
               : (int)((long)scratchB[1] * (long)scratchD[1] >> 16));
         int sideAbs = side < 0 ? -side : side;
         int alongAbs = along < 0 ? -along : along;
         int forwardSpeed = ((length ^ alongAbs) & 0x8000000) != 0 ? -(int)((long)-length * (long)alongAbs >> 16)
               : (int)((long)length * (long)alongAbs >> 16);
         int sideSpeed = ((length ^ sideAbs) & 0x8000000) != 0 ? -(int)((long)-length * (long)sideAbs >> 16)
               : (int)((long)length * (long)sideAbs >> 16);
         // The push is -spin times the unsigned sideways fraction, and it is flipped when the body
         // moves backward along axis.
         int spinPush = ((counterSpin ^ sideAbs) & 0x8000000) != 0 ? -(int)((long)spin * (long)sideAbs >> 16)
               : (int)((long)counterSpin * (long)sideAbs >> 16);
         if (along < 0) {
            spinPush = -spinPush;
         }

         int biased = ((spinPush ^ turnBias) & 0x8000000) != 0 ? -(int)((long)-spinPush * (long)turnBias >> 16)
               : (int)((long)spinPush * (long)turnBias >> 16);
         int halfLength = length >> 1;
         // The spin's push is halved by turnBias and then clamped to ±length/2 before it is added
         // to the forward speed.
         int newForward = forwardSpeed + (biased < -halfLength ? -halfLength : (biased > halfLength ? halfLength : biased));
         scratchC[0] = ((axis[0] ^ newForward) & 0x8000000) != 0 ? -(int)((long)-axis[0] * (long)newForward >> 16)
               : (int)((long)axis[0] * (long)newForward >> 16);
         scratchC[1] = ((axis[1] ^ newForward) & 0x8000000) != 0 ? -(int)((long)-axis[1] * (long)newForward >> 16)
               : (int)((long)axis[1] * (long)newForward >> 16);
         if (along < 0) {
            scratchC[0] = -scratchC[0];
            scratchC[1] = -scratchC[1];
         }

         scratchD[0] = ((scratchD[0] ^ sideSpeed) & 0x8000000) != 0 ? -(int)((long)-scratchD[0] * (long)sideSpeed >> 16)
               : (int)((long)scratchD[0] * (long)sideSpeed >> 16);
         scratchD[1] = ((scratchD[1] ^ sideSpeed) & 0x8000000) != 0 ? -(int)((long)-scratchD[1] * (long)sideSpeed >> 16)
               : (int)((long)scratchD[1] * (long)sideSpeed >> 16);
         velocity[0] = scratchD[0] + scratchC[0];
         velocity[1] = scratchD[1] + scratchC[1];
         int newLength = com.dorbeno.j2me.lib.sys.FixedPoint.sqrt((int)((long)sideSpeed * (long)sideSpeed >> 16)
               + (int)((long)newForward * (long)newForward >> 16));
         // The loss is half the old length squared minus half the new one. Five times this loss,
         // divided by mass squared, is taken out of the squared spin.
         int energyLoss = square(length) - square(newLength);
         int spinSquared = (int)((long)counterSpin * (long)counterSpin >> 16)
               - (int)((long)(5 * (energyLoss < 0 ? -energyLoss : energyLoss)) * (long)invMassSquared >> 16);
         boolean negative = counterSpin < 0;
         // The square root is taken of the magnitude, and counterSpin's sign is restored
         // afterward.
         int newSpin = com.dorbeno.j2me.lib.sys.FixedPoint.sqrt(spinSquared < 0 ? -spinSquared : spinSquared);
         if (negative) {
            newSpin = -newSpin;
         }

         // slip is sideSpeed / length, the unsigned sideways fraction, with its sign set by the
         // direction of travel along axis.
         int slip = (int)(((long)sideSpeed << 16) / (long)length);
         if (along < 0) {
            slip = -slip;
         }

         int slipSpin = ((forwardSpeed ^ slip) & 0x8000000) != 0 ? -(int)((long)-forwardSpeed * (long)slip >> 16)
               : (int)((long)forwardSpeed * (long)slip >> 16);
         newSpin += ((slipSpin ^ gain) & 0x8000000) != 0 ? -(int)((long)-slipSpin * (long)gain >> 16)
               : (int)((long)slipSpin * (long)gain >> 16);
         // For example, velocity (3,-4) with axis (1,0) and spin 0 splits into forward 3 and side
         // 4. slipSpin is 3 * 0.8 = 2.4, the method returns -2.4, and velocity becomes (2.25,-3).
         int scaledLength = ((length ^ drag) & 0x8000000) != 0 ? -(int)((long)-length * (long)drag >> 16)
               : (int)((long)length * (long)drag >> 16);
         Rect.normalize(velocity, velocity);
         velocity[0] = ((velocity[0] ^ scaledLength) & 0x8000000) != 0 ? -(int)((long)-velocity[0] * (long)scaledLength >> 16)
               : (int)((long)velocity[0] * (long)scaledLength >> 16);
         velocity[1] = ((velocity[1] ^ scaledLength) & 0x8000000) != 0 ? -(int)((long)-velocity[1] * (long)scaledLength >> 16)
               : (int)((long)velocity[1] * (long)scaledLength >> 16);
         return -newSpin;
      }
   }

   /**
    * Pushes velocity from A to B along the line between their positions, and only when A is moving
    * toward B.
    */
   public static void resolveCollision(int[] velocityA, int[] velocityB, int[] positionA, int[] positionB) {
      scratchE[0] = positionB[0] - positionA[0];
      scratchE[1] = positionB[1] - positionA[1];
      Rect.normalize(scratchE, scratchE);
      // scratchF receives a vector filled by Rect.toUnit from velocityA, and factor is the value
      // Rect.toUnit returns. approach is the three-component dot product of scratchF with the unit
      // direction from A to B.
      int factor = Rect.toUnit(scratchF, velocityA);
      int approach = (((scratchF[0] ^ scratchE[0]) & 0x8000000) != 0 ? -(int)((long)-scratchF[0] * (long)scratchE[0] >> 16)
            : (int)((long)scratchF[0] * (long)scratchE[0] >> 16))
            + (((scratchF[1] ^ scratchE[1]) & 0x8000000) != 0 ? -(int)((long)-scratchF[1] * (long)scratchE[1] >> 16)
            : (int)((long)scratchF[1] * (long)scratchE[1] >> 16))
            + (((scratchF[2] ^ scratchE[2]) & 0x8000000) != 0 ? -(int)((long)-scratchF[2] * (long)scratchE[2] >> 16)
            : (int)((long)scratchF[2] * (long)scratchE[2] >> 16));
      // If A is moving away from B, or sideways to it, the method returns and nothing changes.
      if (approach <= 0) {
         return;
      }

      int impulse = ((approach ^ factor) & 0x8000000) != 0 ? -(int)((long)-approach * (long)factor >> 16)
            : (int)((long)approach * (long)factor >> 16);
      scratchE[0] = ((scratchE[0] ^ impulse) & 0x8000000) != 0 ? -(int)((long)-scratchE[0] * (long)impulse >> 16)
            : (int)((long)scratchE[0] * (long)impulse >> 16);
      scratchE[1] = ((scratchE[1] ^ impulse) & 0x8000000) != 0 ? -(int)((long)-scratchE[1] * (long)impulse >> 16)
            : (int)((long)scratchE[1] * (long)impulse >> 16);
      // The same vector is added to B and subtracted from A, so the sum of the two velocities
      // stays the same.
      velocityB[0] += scratchE[0];
      velocityB[1] += scratchE[1];
      velocityA[0] -= scratchE[0];
      velocityA[1] -= scratchE[1];
   }
}
