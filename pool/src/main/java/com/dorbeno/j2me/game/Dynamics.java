/*
 * Models a ball's motion in 16.16 fixed point: a sliding phase, where speed and spin change at
 * constant rates until spin matches rolling, then rolling at constant deceleration until rest.
 * slideTime, stopDistance, stopTime and advance solve these phases in closed form and round times
 * up with quantizeTime. step integrates one time slice of the same model. cushionBounce, collide
 * and dampPair handle contacts. Constants come from TableGeometry's radii in the static block, and
 * several methods write shared static scratch vectors, so calls must not overlap.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.sys.MathUtil;

final class Dynamics {

   private static int frictionK;

   /**
    * Fraction of the incoming speed kept after a cushion bounce.
    */
   private static int damping = MathUtil.parseFixed("0.75");
   public static final int restitution = MathUtil.parseFixed("0.95");
   /**
    * Sliding deceleration: speed changes by this much per unit time while sliding.
    */
   public static final int wheelbase;
   /**
    * Five times the sliding deceleration; divided by pocketRadius it gives the spin change per
    * unit time.
    */
   private static int steerRange;
   /**
    * 1 / wheelbase, which turns speed differences into sliding times.
    */
   private static int steerScale;
   /**
    * Rolling deceleration.
    */
   private static int inertia = MathUtil.parseFixed("5.5");
   private static int inertiaScale;
   /**
    * Rate at which side spin, spin[0], decays per unit time.
    */
   public static final int length = MathUtil.parseFixed("5.0");
   /**
    * Share of the summed pair that dampPair removes from each vector.
    */
   private static int epsilon;
   /**
    * Bound on top spin while sliding, and the reference spin in spinForDistance.
    */
   public static final int maxSpeed;
   public static final int maxForce;
   /**
    * Weight of the normal-speed term in the spin that cushionBounce returns.
    */
   private static int brakeFactor = MathUtil.parseFixed("1.0");
   public static final int size;
   private static int halfWidth;
   private static int offsetScale;
   /**
    * 1 / pocketHalfRadius: the spin that matches rolling is speed times this.
    */
   private static int unitAngle;
   private static int turnScale;
   private static int[] scratchA = new int[2];
   private static int[] scratchB = new int[2];
   private static int[] scratchC = new int[2];
   private static int[] scratchD = new int[2];
   /**
    * Three-element scratch, because collide normalizes and dots in three components.
    */
   private static int[] scratchE = new int[3];
   private static int[] scratchF = new int[3];
   private static int[] scratchG = new int[2];

   public static int rollingSpin(int speed) {
      // The spin that slideTime, step and advance treat as pure rolling for this speed.
      return MathUtil.mul(speed, unitAngle);
   }

   // time until a rolling ball comes to rest
   private static int rollingStopTime(int speed) {
      // Speed divided by the rolling deceleration, rounded up by quantizeTime, then one 3276 step
      // taken back, so an exact multiple of 1/20 stays put: 0.5 becomes 0.55, then 0.5.
      int scaled = MathUtil.mul(speed, inertiaScale);
      int time = quantizeTime(scaled) - 3276;
      return MathUtil.max(time, 0);
   }

   // time until sliding turns into rolling
   public static int slideTime(int speed, int spin)
   {
      int delta = spin - MathUtil.mul(speed, unitAngle);
      int sign = delta > 0?1:(delta < 0?-1:0);
      // A spin already equal to the rolling spin means no slide; otherwise the sign of the
      // mismatch picks the sign of the divisor below.
      if(sign == 0) {
         return 0;
      } else {
         int diff = MathUtil.mul(TableGeometry.pocketHalfRadius, spin) - speed;
         // 18724 is 2/7 in 16.16 fixed point
         int scaled = MathUtil.mul(diff, 18724);
         // Dividing by wheelbase, with that sign, turns the mismatch into a time; a negative
         // result is clamped to 0 by quantizeTime.
         int time = MathUtil.mul(scaled, steerScale * sign);
         return quantizeTime(time);
      }
   }

   // rounds a time up to the following 1/20 step
   private static int quantizeTime(int time) {
      if(time < 0) {
         return 0;
      } else {
         // Example: 32768 (0.5) gives 10 steps, then 11, times 3276 is 36036, about 0.55; an exact
         // step still moves up one.
         int steps = time * 20 >> 16;
         steps = steps + 1 << 16;
         return MathUtil.mul(steps, 3276);
      }
   }

   // time needed to cover a distance while sliding
   private static int slideTimeForDistance(int speed, int spin, int distance) {
      int delta = spin - MathUtil.mul(speed, unitAngle);
      int sign = delta > 0?1:(delta < 0?-1:0);
      // Solves distance = speed*t + a*t*t/2 with a = sign*wheelbase, as t = (-speed ± sqrt(speed²
      // + 2*a*distance)) / a, using steerScale*sign for 1/a.
      int start = -MathUtil.mul(speed, steerScale * sign);
      // speed² is formed in 64 bits, then shifted back to 16.16.
      long discriminant = ((long)speed * speed >> 16) + sign * 2 * MathUtil.mul(wheelbase, distance);
      int root = MathUtil.sqrtLong(discriminant);
      int offset = MathUtil.mul(root, steerScale * sign);
      int later = start + offset;
      int earlier = start - offset;
      // Takes the earlier root, or the later one if the earlier is negative.
      int time = MathUtil.min(later, earlier);
      if(time < 0) {
         time = MathUtil.max(later, earlier);
      }

      return quantizeTime(time);
   }

   public static int spinForDistance(int speed, int distance) {
      // Times a slide with spin -maxSpeed over distance, then returns the negated spin change over
      // that time, divided by maxSpeed.
      int time = slideTimeForDistance(speed, -maxSpeed, distance);
      int spinLoss = MathUtil.mul(steerRange, time);
      int scaled = MathUtil.mul(spinLoss, turnScale);
      return -MathUtil.div(scaled, maxSpeed);
   }

   public static int stopDistance(int speed, int spin) {
      // Sliding changes speed linearly, so its distance is the mean of start and end speed times
      // the slide time; rolling decelerates to rest, so its distance is half of speed times stop
      // time.
      int slide = slideTime(speed, spin);
      int change = MathUtil.mul(wheelbase, slide);
      int delta = spin - MathUtil.mul(speed, unitAngle);
      int sign = delta > 0?1:(delta < 0?-1:0);
      int endSpeed = speed + change * sign;
      int averageSpeed = (endSpeed + speed) / 2;
      int slideDistance = MathUtil.mul(averageSpeed, slide);
      int rollSpeed = MathUtil.max(endSpeed, 0);
      int rollDistance = MathUtil.mul(rollSpeed, rollingStopTime(rollSpeed)) / 2;
      return MathUtil.max(slideDistance + rollDistance, 0);
   }

   public static int stopTime(int speed, int spin) {
      // Slide time plus the rolling stop time from the speed left when sliding ends, floored at 0.
      int slide = slideTime(speed, spin);
      int change = MathUtil.mul(wheelbase, slide);
      int delta = spin - MathUtil.mul(speed, unitAngle);
      int sign = delta > 0?1:(delta < 0?-1:0);
      int endSpeed = MathUtil.max(speed + change * sign, 0);
      return MathUtil.max(slide + rollingStopTime(endSpeed), 0);
   }

   public static int updateSpin(int spin, int speed, int time, int deceleration) {
      // Moves spin toward the rolling spin by 5 * time * deceleration / pocketRadius.
      int delta = spin - MathUtil.mul(speed, unitAngle);
      int sign = delta > 0?1:(delta < 0?-1:0);
      int change = sign * 5 * MathUtil.mul(time, deceleration);
      return spin - MathUtil.mul(change, turnScale);
   }

   public static int decaySideSpin(int sideSpin, int time) {
      // Shrinks side spin toward zero by length * time and snaps to 0 rather than cross it: 3.0
      // over 0.5 becomes 0.5, and over 1.0 becomes 0.
      int sign = sideSpin > 0?1:(sideSpin < 0?-1:0);
      int decay = sign * MathUtil.mul(length, time);
      return MathUtil.abs(decay) > MathUtil.abs(sideSpin)?0:sideSpin - decay;
   }

   // moves along the current direction by the given distance and returns the time it took
   public static int advance(int[] velocity, int[] spin, int[] direction, int distance) {
      // velocity is left as a unit vector here; both branches rescale it to the final speed before
      // returning.
      int speed = Rect.normalizeTo2(velocity, velocity);
      int topSpin = spin[1];
      int startSpeed = speed;
      int slide = slideTime(startSpeed, topSpin);
      int change = MathUtil.mul(wheelbase, slide);
      int delta = topSpin - MathUtil.mul(startSpeed, unitAngle);
      int endSpeed = startSpeed + change * (delta > 0?1:(delta < 0?-1:0));
      int slideDistance = MathUtil.max(MathUtil.mul((endSpeed + startSpeed) / 2, slide), 0);
      int slideDuration = slideTime(speed, spin[1]);
      delta = spin[1] - MathUtil.mul(speed, unitAngle);
      int sign = delta > 0?1:(delta < 0?-1:0);
      // The slide ends before the distance is covered, so the remainder is rolled.
      if(slideDistance < distance) {
         if(slideDistance > 0) {
            // Speed at the end of the slide.
            speed -= MathUtil.mul(-sign * wheelbase, slideDuration);
         }

         int remaining = distance - slideDistance;
         // Solves remaining = speed*t - inertia*t*t/2 as t = (speed ± sqrt(speed² -
         // 2*inertia*remaining)) / inertia, preferring the earlier non-negative root.
         int base = MathUtil.mul(speed, inertiaScale);
         int root = MathUtil.sqrt(MathUtil.mul(speed, speed) - 2 * MathUtil.mul(inertia, remaining));
         int offset = MathUtil.mul(root, inertiaScale);
         int later = base + offset;
         int earlier = base - offset;
         int rollTime = MathUtil.min(later, earlier);
         if(rollTime < 0) {
            rollTime = MathUtil.max(later, earlier);
         }

         rollTime = quantizeTime(rollTime);
         int finalSpeed = speed - MathUtil.mul(inertia, rollTime);
         Rect.scale2(velocity, velocity, finalSpeed);
         // After a completed slide the ball rolls, so spin is reset to match the final speed.
         spin[1] = MathUtil.mul(finalSpeed, unitAngle);
         spin[0] = decaySideSpin(spin[0], slideDuration + rollTime);
         // direction follows the velocity only in this branch.
         Rect.normalizeTo2(direction, velocity);
         return slideDuration + rollTime;
      } else {
         // The whole distance is covered while still sliding.
         int time = slideTimeForDistance(speed, spin[1], distance);
         spin[1] = updateSpin(spin[1], speed, time, wheelbase);
         spin[0] = decaySideSpin(spin[0], time);
         Rect.scale2(velocity, velocity, speed - MathUtil.mul(-sign * wheelbase, time));
         return time;
      }
   }

   public static boolean step(int dt, int[] velocity, int[] spin, int[] direction, boolean forceRolling) {
      // scratchG keeps the unit direction of velocity for the rolling branch.
      int speed = Rect.normalizeTo2(scratchG, velocity);
      int startSpin = spin[1];
      int rollSpin = MathUtil.mul(speed, unitAngle);
      int newSpeed;
      boolean changed;
      // A mismatch of 16 raw units or more between spin and rolling spin counts as sliding.
      if(!forceRolling && (spin[1] - rollSpin <= -16 || spin[1] - rollSpin >= 16)) {
         // still sliding
         changed = false;
         int speedChange = MathUtil.mul(wheelbase, dt);
         int spinChange = MathUtil.mul(MathUtil.mul(steerRange, dt), turnScale);
         // Spin below rolling slows the ball along direction and raises spin, capped at ±maxSpeed;
         // spin above rolling speeds it up and lowers spin, not below rollSpin.
         if(spin[1] < rollSpin) {
            Rect.addScaled2(velocity, velocity, direction, -speedChange);
            spin[1] = MathUtil.clamp(spin[1] + spinChange, -maxSpeed, maxSpeed);
         } else {
            Rect.addScaled2(velocity, velocity, direction, speedChange);
            spin[1] -= spinChange;
            spin[1] = MathUtil.max(spin[1], rollSpin);
         }

         newSpeed = Rect.length2(velocity);
      } else {
         // Rolling: speed drops linearly, floored at 0, along the velocity's own direction, and
         // changed reports whether motion continues.
         newSpeed = MathUtil.max(speed - MathUtil.mul(inertia, dt), 0);
         changed = newSpeed != 0;
         Rect.scale2(velocity, scratchG, newSpeed);
         spin[1] = MathUtil.mul(newSpeed, unitAngle);
         direction[0] = scratchG[0];
         direction[1] = scratchG[1];
      }

      int newRollSpin = MathUtil.mul(newSpeed, unitAngle);
      int before = rollSpin - startSpin;
      int after = newRollSpin - spin[1];
      // A sign flip of (rolling spin - spin) across the step means the slide ended inside it,
      // which also sets changed; forced rolling and a stopped ball are excluded.
      if((before > 0?1:(before < 0?-1:0)) != (after > 0?1:(after < 0?-1:0)) && newSpeed > 0 && !forceRolling) {
         changed = true;
      }

      // Side spin smaller than 16 raw units in magnitude is left as is.
      if(spin[0] <= -16 || spin[0] >= 16) {
         int decay = MathUtil.mul(length, dt);
         if(decay > MathUtil.abs(spin[0])) {
            spin[0] = 0;
         } else {
            spin[0] -= (spin[0] > 0?1:(spin[0] < 0?-1:0)) * decay;
         }
      }

      return changed;
   }

   public static void dampPair(int[] first, int[] second) {
      // Subtracts epsilon times the sum from each: (1,0) and (1,0) sum to (2,0), times 0.05 is
      // (0.1,0), leaving both at (0.9,0).
      Rect.add2(scratchA, first, second);
      Rect.scale2(scratchA, scratchA, epsilon);
      Rect.subtract2(first, first, scratchA);
      Rect.subtract2(second, second, scratchA);
   }

   private static int halfSquare(int value) {
      return MathUtil.mul(value, value) / 2;
   }

   // reflects the velocity off a cushion with the given normal and returns the new spin
   public static int cushionBounce(int spin, int[] velocity, int[] normal) {
      int speed = Rect.normalizeTo2(scratchB, velocity);
      int reversedSpin = -spin;
      // A zero speed returns the spin unchanged and leaves velocity alone.
      if(speed == 0) {
         return spin;
      } else {
         int normalDot = Rect.dot2(scratchB, normal);
         // scratchD becomes the tangent (normal.y, -normal.x).
         scratchD[0] = normal[1];
         scratchD[1] = -normal[0];
         int tangentDot = MathUtil.abs(Rect.dot2(scratchB, scratchD));
         int normalSpeed = MathUtil.mul(speed, MathUtil.abs(normalDot));
         int tangentSpeed = MathUtil.mul(speed, tangentDot);
         int spinKick = MathUtil.mul(reversedSpin, tangentDot);
         if(normalDot < 0) {
            spinKick = -spinKick;
         }

         // The spin's push on the normal speed is scaled by frictionK and clamped to half the
         // incoming speed.
         int friction = MathUtil.mul(spinKick, frictionK);
         int limit = speed >> 1;
         int outSpeed = normalSpeed + MathUtil.clamp(friction, -limit, limit);
         // The rebuilt velocity has the absolute tangential speed along the tangent and outSpeed
         // along the normal, signed by normalDot.
         Rect.scale2(scratchC, normal, outSpeed);
         if(normalDot < 0) {
            scratchC[0] = -scratchC[0];
            scratchC[1] = -scratchC[1];
         }

         Rect.scale2(scratchD, scratchD, tangentSpeed);
         Rect.add2(velocity, scratchD, scratchC);
         int newSpeed = MathUtil.sqrt(MathUtil.mul(tangentSpeed, tangentSpeed) + MathUtil.mul(outSpeed, outSpeed));
         int energyLoss = halfSquare(speed) - halfSquare(newSpeed);
         // Spin magnitude shrinks by the kinetic energy lost, times 5 / pocketHalfRadius², keeping
         // the sign of reversedSpin; the absolute value keeps the sqrt argument non-negative.
         int remaining = MathUtil.mul(reversedSpin, reversedSpin) - MathUtil.mul(5 * MathUtil.abs(energyLoss), offsetScale);
         boolean negative = reversedSpin < 0;
         int newSpin = MathUtil.sqrt(MathUtil.abs(remaining));
         if(negative) {
            newSpin = -newSpin;
         }

         int ratio = MathUtil.div(tangentSpeed, speed);
         if(normalDot < 0) {
            ratio = -ratio;
         }

         // The returned spin adds the normal speed weighted by the signed tangent share and
         // brakeFactor, then is negated.
         int result = newSpin + MathUtil.mul(MathUtil.mul(normalSpeed, ratio), brakeFactor);
         // Only the direction of the rebuilt velocity is kept; its length is set to 0.75 of the
         // incoming speed.
         int dampedSpeed = MathUtil.mul(speed, damping);
         Rect.normalizeTo2(velocity, velocity);
         Rect.scale2(velocity, velocity, dampedSpeed);
         return -result;
      }
   }

   // transfers the velocity component along the line between the two positions
   public static void collide(int[] velocityA, int[] velocityB, int[] positionA, int[] positionB) {
      // Only when A moves toward B is its component along the line A→B moved from A to B. Example:
      // A moving at speed 2 straight at B, with no third component, hands all of it over, and B
      // gains 2 along the line.
      Rect.subtract2(scratchE, positionB, positionA);
      Rect.normalizeTo2(scratchE, scratchE);
      int speed = Rect.normalizeTo3(scratchF, velocityA);
      int along = Rect.dot3(scratchF, scratchE);
      if(along > 0) {
         int transfer = MathUtil.mul(along, speed);
         Rect.scale2(scratchE, scratchE, transfer);
         Rect.add2(velocityB, velocityB, scratchE);
         Rect.subtract2(velocityA, velocityA, scratchE);
      }

   }

   static {
      // Runs after the field initializers above it, so inertia is already set when inertiaScale is
      // derived; the scales are reciprocals in 16.16, where 65536 is 1.0.
      frictionK = MathUtil.parseFixed("0.5");
      wheelbase = MathUtil.parseFixed("48.0");
      steerRange = wheelbase * 5;
      steerScale = MathUtil.div(65536, wheelbase);
      inertiaScale = MathUtil.div(65536, inertia);
      epsilon = MathUtil.parseFixed("0.05");
      maxSpeed = MathUtil.parseFixed("100.0");
      maxForce = MathUtil.parseFixed("200.0");
      size = MathUtil.parseFixed("48.0");
      halfWidth = MathUtil.mul(TableGeometry.pocketHalfRadius, TableGeometry.pocketHalfRadius);
      offsetScale = MathUtil.div(65536, halfWidth);
      unitAngle = MathUtil.div(65536, TableGeometry.pocketHalfRadius);
      turnScale = MathUtil.div(65536, TableGeometry.pocketRadius);
   }
}
