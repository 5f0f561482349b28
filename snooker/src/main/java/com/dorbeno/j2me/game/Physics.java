/*
 * Computes 16.16 fixed-point ball motion on a snooker table: closed-form predictions of how long
 * and how far a ball slides and rolls, step-by-step updates of velocity and spin, and the velocity
 * and spin changes from cushion and ball impacts. The prediction methods build on one another.
 * Comparing spin against getNaturalRoll gives the direction of the slip, getTimeTillRolling gives
 * the length of the slide, and the rolling helpers finish the motion, with times rounded up to
 * twentieth-second units. calcSpinVelocity chains these to move a ball a given distance, while
 * doBallSpin advances one time step. Several methods write to static scratch arrays, so calls must
 * not overlap.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

/**
 * Every member is static and values are 16.16 fixed point (65536 is 1.0), the convention that all
 * the >>16 shifts and the 4294967296L reciprocals rely on.
 */
class Physics {

    // how much kinetic energey retained from collision
    public static final int cRestitution = FixedPoint.stringToFP("0.75");
    public static final int cBallRestitution = FixedPoint.stringToFP("0.95");

    // m/s^2
    public static final int cSlidingFriction = FixedPoint.stringToFP("48.0");
    /**
     * Five times the sliding friction, 240.0. A plain int multiply is enough because scaling a
     * 16.16 value by an integer needs no shift; it feeds the angular change 5*mu*t/D.
     */
    public static final int cSlidingFrictionX5 = cSlidingFriction * 5;
    /**
     * Dividing 2^32 by a 16.16 value gives its reciprocal in 16.16, so a multiply replaces a
     * division by the friction: 2^32 / (48.0 * 65536) = 1365, about 0.0208 = 1/48.
     */
    public static final int cOOSlidingFriction = (int)(4294967296L / cSlidingFriction);
    public static final int cRollingFriction = FixedPoint.stringToFP("5.5");
    /**
     * Same reciprocal trick: 2^32 / (5.5 * 65536) = 11915, about 0.1818 = 1/5.5.
     */
    public static final int cOORollingFriction = (int)(4294967296L / cRollingFriction);
    /**
     * Rate per second at which side spin (index 0 of a spin array) decays toward zero.
     */
    public static final int cSideSpinFriction = FixedPoint.stringToFP("5.0");

    // How much of the spin is exchanged between two balls on impact
    public static final int cSpinTransfer = FixedPoint.stringToFP("0.05");

    /**
     * Bound on forward spin in the sliding branch of doBallSpin, and the reference spin for
     * getSpinForStunShot.
     */
    public static final int cMaxSpinSpeed = FixedPoint.stringToFP("100.0");

    public static final int cMaxBallSpeed = FixedPoint.stringToFP("170.0");
    public static final int cMaxBallSpeedBreak = FixedPoint.stringToFP("200.0");

    // apply magnus effect, use this to scale velocity
    public static final int cCurveVelocityScale = FixedPoint.stringToFP("0.002");

    public static final int cRailInducedSpin = FixedPoint.stringToFP("1.0");
    public static final int cRailInducedThrow = FixedPoint.stringToFP("0.5");

    // Accel rate into pockets
    public static final int cPocketAcc = FixedPoint.stringToFP("48.0");

    /**
     * Radius squared in 16.16. The long product avoids 32-bit overflow before the shift; its
     * reciprocal below feeds the cushion energy balance.
     */
    public static int cBallRadiusSquared =
            (int)((long)Geometry.cBallRadius * Geometry.cBallRadius >> 16);

    public static int cOOBallRadiusSquared =
        (int)(4294967296L / cBallRadiusSquared);

    // 1 / ball radius
    public static int cOOBallRadius =
        (int)(4294967296L / Geometry.cBallRadius);

    /**
     * Reciprocal of the diameter, standing in for the division in the angular change 5*f*t/D.
     */
    public static int cOOBallDiameter =
        (int)(4294967296L / Geometry.cBallDiameter);

    /**
     * Spin at which the contact point does not slip, speed / radius. A spin above this value means
     * friction speeds the ball up, and a spin below means friction slows it, which gives the d =
     * +1/-1/0 factor used throughout.
     */
    public static int getNaturalRoll(int speed) {
        return (int)(((long)speed * cOOBallRadius) >> 16);
    }

    /**
     * Distance a rolling ball covers before it stops, as speed/2 * t under constant deceleration.
     * Each ternary testing (a ^ b) & 0x8000000 in this class picks between two forms of the same
     * 16.16 product a*b >> 16; the negated form rounds the other way from a plain shift, so the
     * two can differ by one least bit.
     */
    public static int getRollingDistanceTillRest(int speed) {
        // Time t_rolling till rest
        int t = getRollingTimeTillRest(speed);
        // Summate area under velocity curve, pos or neg
        // Easiest using avg * time
        int s = ( ( ( speed ^ t ) & 0x8000000 ) != 0 ?
                            -(int)((long)(-speed) * t >> 16) :
                            (int)((long)speed * t >> 16) ) / 2;
        // Example: speed 11.0 stops in about 1.95 s, so s is roughly 11 * 1.95 / 2, about 10.7.
        return s;
    }

    /**
     * Time for rolling friction to bring the speed to zero, v / 5.5 via the reciprocal.
     */
    public static int getRollingTimeTillRest(int speed) {
        // Time till rest is speed / cRollingFriction, rounded up to the
        // physics time unit and then reduced by one unit
        int t = ((speed ^ cOORollingFriction) & 0x8000000) != 0 ?
            -(int)((long)(-speed) * cOORollingFriction >> 16) :
            (int)((long)speed * cOORollingFriction >> 16);

        // roundToPhysicsTimeUnit returns one unit (3276) even for zero, so subtracting a unit lets
        // speed 0 give 0. For speed 11.0, the raw t is 131065, just under 2.0 s. That is 39 whole
        // units, which rounds up to 40 units = 131040, and minus 3276 gives 127764, about 1.95 s.
        t = roundToPhysicsTimeUnit(t) - 3276;
        // A negative speed rounds to 0 and then becomes -3276 after the subtraction, so this clamp
        // keeps the result at zero or above.
        return t > 0 ? t : 0;
    }

    /**
     * Length of the slide before spin reaches natural roll: (R*spin - speed) * 2/7 / mu, times d
     * so that the time comes out positive on either side of natural roll.
     */
    public static int getTimeTillRolling(int speed, int spin) {
        // High spin means we go to positive time, low spin to negative time

        int d = spin - getNaturalRoll(speed);
        // d is the sign of the slip: +1 when the spin exceeds natural roll, -1 when it is below.
        d = (d > 0) ? 1 : (d < 0) ? -1 : 0;

        // The ball is already rolling. Returning early also skips the one-unit minimum that
        // rounding would add.
        if (d == 0)
            return 0;

        int t = (((Geometry.cBallRadius ^ spin) & 0x8000000) != 0 ?
                        -(int)((long)(-Geometry.cBallRadius) * spin >> 16) :
                        (int)((long)Geometry.cBallRadius * spin >> 16))
                        - speed;
        // 18724 is 2/7 in 16.16
        t = (((t ^ 18724) & 0x8000000) != 0 ?
                   -(int)((long)(-t) * 18724L >> 16) :
                   (int)((long)t * 18724L >> 16))
                   ;
        // cOOSlidingFriction * d is 1/mu carrying the sign of the slip, so both a positive R*spin
        // - speed with d = +1 and a negative one with d = -1 give a positive time.
        t = (((t ^ cOOSlidingFriction * d) & 0x8000000) != 0 ?
                   -(int)((long)(-t) * (cOOSlidingFriction * d) >> 16) :
                   (int)((long)t * (cOOSlidingFriction * d) >> 16))
                   ;
        // Since this is dependent upon a level of spin, and could be called
        // frequently, we should round this all the way down to the physics
        // time unit.
        return roundToPhysicsTimeUnit(t);
    }

    /**
     * Quantises a time to multiples of 3276 (1/20 s), always adding at least one unit. For
     * example, 0.12 s (7864) holds 2 whole units and becomes 3 units = 9828, about 0.15 s. Exactly
     * 0 gives 3276, and a negative input returns 0.
     */
    public static final int roundToPhysicsTimeUnit(int t)
    {
        // 0 if negative, otherwise rounded up to the next whole physics
        // time unit (3276 is 1/20 second in 16.16)
        if (t < 0)
            return 0;
        // t*20 >> 16 is the number of whole twentieth-seconds in t, truncated.
        int units = (int)((long)(t * 20) >> 16);
        // units+1 goes back into 16.16 as an integer, so the multiply by 3276 turns the unit count
        // into seconds.
        t = (units + 1) << 16;
        return (int)((long)(t) * 3276L >> 16);
    }

    /**
     * Time for a rolling ball to cover dist from the given speed: the earliest non-negative root,
     * rounded up to a time unit.
     */
    public static int getTimeTillDistanceWhileRolling(int speed, int dist) {
        // Roots of dist == v0*t - a/2 * t^2:
        // t = (v0 +- sqrt(v0^2 - 2 * a * dist)) / a

        int t, acc = ((speed ^ cOORollingFriction) & 0x8000000) != 0 ?
                   -(int)((long)(-speed) * cOORollingFriction >> 16) :
                   (int)((long)speed * cOORollingFriction >> 16);
            // Discriminant v0^2 - 2*a*dist. It shrinks as dist nears the full rolling distance,
            // where both roots meet at v0/a.
            t = (int)((long)speed * speed >> 16) - 2 * (((cRollingFriction ^ dist) & 0x8000000) != 0 ?
                -(int)((long)(-cRollingFriction) * dist >> 16) :
                (int)((long)cRollingFriction * dist >> 16));
            t = FixedPoint.sqrt_bits(t);
            // Multiplying the root by 1/5.5 gives the half-width of the two roots around acc =
            // v0/a.
            t = (((t ^ cOORollingFriction) & 0x8000000) != 0 ?
                -(int)((long)(-t) * cOORollingFriction >> 16) :
                (int)((long)t * cOORollingFriction >> 16));
        // The two roots are v0/a plus and minus that half-width; the smaller one is the first time
        // dist is reached.
        int t0 = acc + t;
        int t1 = acc - t;
        // Take the smaller root, unless it is negative
        t = (t0 < t1) ? t0 : t1;
        // If the smaller root is negative, the larger one is used instead.
        if (t < 0)
            t = (t0 > t1) ? t0 : t1;
        return roundToPhysicsTimeUnit(t);
    }

    /**
     * Same root-finding for the sliding phase, where the acceleration is +mu when spin is above
     * natural roll and -mu when it is below.
     */
    public static int getTimeTillDistanceWhileSpinning(int speed, int spin, int dist) {
        // time till reach dist on table while sliding with the current spin
        //
        // t = (v0 +- sqrt(v0^2 + 2*d*cSlidingFriction*dist)) / (d*cSlidingFriction)
        //
        int t;

        int d = spin - getNaturalRoll(speed);
        // d sets the sign of the acceleration. With d = 0, both acc and the half-width are 0, so
        // the result is the single unit from roundToPhysicsTimeUnit(0).
        d = (d > 0) ? 1 : (d < 0) ? -1 : 0;

        // acc = -v0 * d / mu. For d = +1 the roots are (-v0 ± sqrt)/mu, and for d = -1 they are
        // (v0 ∓ sqrt)/mu, so one expression covers both cases.
        int acc = -(((speed ^ (cOOSlidingFriction * d)) & 0x8000000) != 0 ? 
            -(int)((long)(-speed) * (cOOSlidingFriction * d) >> 16) :
            (int)((long)speed * (cOOSlidingFriction * d) >> 16)
                );

        // The term 2*d*mu*dist is negative while braking, which lowers v0^2; the sum is formed as
        // a long.
        long blong = (((long)speed * speed) >> 16) + 2 * d * ((int)((long)cSlidingFriction * dist >> 16));

        t = FixedPoint.sqrt_bits(blong);

        t = (((t ^ cOOSlidingFriction * d) & 0x8000000) != 0 ? 
            -(int)((long)(-t) * (cOOSlidingFriction * d) >> 16) :
            (int)((long)t * (cOOSlidingFriction * d) >> 16));

        // Root selection matches the rolling case: the earliest non-negative root.
        int t0 = acc + t;
        int t1 = acc - t;
        // Take the smaller root, unless it is negative
        t = (t0 < t1) ? t0 : t1;
        if (t < 0)
            t = (t0 > t1) ? t0 : t1;
        return roundToPhysicsTimeUnit(t);
    }

    /**
     * Takes the sliding time needed to cover distance with full backspin and converts it into the
     * spin that friction removes in that time, 5*mu*t/D. That spin is returned as a negated
     * fraction of cMaxSpinSpeed in 16.16, so a change equal to the maximum gives -1.0.
     */
    public static int getSpinForStunShot(int speed, int distance) {
        int time = getTimeTillDistanceWhileSpinning(speed, -cMaxSpinSpeed, distance);
        int tophalf = ((cSlidingFrictionX5 ^ time) & 0x8000000) != 0 ? 
            -(int)((long)(-cSlidingFrictionX5) * time >> 16) :
            (int)((long)cSlidingFrictionX5 * time >> 16)
            ;
        int spin = ((tophalf ^ cOOBallDiameter) & 0x8000000) != 0 ? 
            -(int)((long)(-tophalf) * cOOBallDiameter >> 16) :
            (int)((long)tophalf * cOOBallDiameter >> 16);
        // Shifting left 16 before dividing by cMaxSpinSpeed keeps the quotient in 16.16.
        return -(int)(((long)spin << 16) / cMaxSpinSpeed);
    }

    /**
     * Total travel for a ball with the given forward spin; the sum is clamped so the result is
     * never negative.
     */
    public static int getDistanceTillRest(int speed, int spin) {
        // Distance while sliding till rolling (average speed * time),
        // plus the distance rolling till rest
        int t_rolling = getTimeTillRolling(speed, spin);
        // Speed change during the slide, mu * t_rolling; d applies its sign below.
        int acc = ((cSlidingFriction ^ t_rolling) & 0x8000000) != 0 ? 
            -(int)((long)(-cSlidingFriction) * t_rolling >> 16) :
            (int)((long)cSlidingFriction * t_rolling >> 16);
        int d = spin - getNaturalRoll(speed);
        d = (d > 0) ? 1 : (d < 0) ? -1 : 0;
        // With d = +1 the ball speeds up while sliding, and with d = -1 it slows. For example,
        // speed 10.0, t_rolling 0.1 s and d = -1 give 10 - 4.8 = 5.2 when rolling starts.
        int speed_rolling = speed + acc * d;
        // The acceleration is constant during the slide, so the mean of the start and end speeds
        // is the average speed.
        int avg_speed_rolling = (speed_rolling + speed) / 2;
        int s_rolling = ((avg_speed_rolling ^ t_rolling) & 0x8000000) != 0 ? 
            -(int)((long)(-avg_speed_rolling) * t_rolling >> 16) :
            (int)((long)avg_speed_rolling * t_rolling >> 16);

        // A slide that would push speed below zero is clamped, so the rolling part then adds no
        // distance.
        speed_rolling = speed_rolling > 0 ? speed_rolling : 0;
        int s_stop = getRollingDistanceTillRest(speed_rolling);

        return (s_rolling + s_stop > 0 ? s_rolling + s_stop : 0);

    }

    /**
     * Total time to stop: the slide time plus the rolling time from the speed reached when the
     * slide ends.
     */
    public static int getTimeTillRest(int speed, int spin) {

        int t_rolling = getTimeTillRolling(speed, spin);
        int acc = ((cSlidingFriction ^ t_rolling) & 0x8000000) != 0 ?
            -(int)((long)(-cSlidingFriction) * t_rolling >> 16) :
            (int)((long)cSlidingFriction * t_rolling >> 16);
        int d = spin - getNaturalRoll(speed);
        d = (d > 0) ? 1 : (d < 0) ? -1 : 0;
        int speed_rolling = speed + acc * d;
        speed_rolling = speed_rolling > 0 ? speed_rolling : 0;
        // A speed clamped to zero gives zero rolling time, since getRollingTimeTillRest(0) returns
        // 0.
        int t_rest = getRollingTimeTillRest(speed_rolling);
        return (t_rolling + t_rest > 0 ? t_rolling + t_rest : 0);
    }

    /**
     * Only the sliding part of getDistanceTillRest, clamped at zero.
     */
    public static int getDistanceTillRolling(int speed, int spin) {
        int t_rolling = getTimeTillRolling(speed, spin);
        int acc = ((cSlidingFriction ^ t_rolling) & 0x8000000) != 0 ?
            -(int)((long)(-cSlidingFriction) * t_rolling >> 16) :
            (int)((long)cSlidingFriction * t_rolling >> 16);
        int d = spin - getNaturalRoll(speed);
        d = (d > 0) ? 1 : (d < 0) ? -1 : 0;
        int speed_rolling = speed + acc * d;
        int avg_speed_rolling = (speed_rolling + speed) / 2;
        int s_rolling = ((avg_speed_rolling ^ t_rolling) & 0x8000000) != 0 ?
            -(int)((long)(-avg_speed_rolling) * t_rolling >> 16) :
            (int)((long)avg_speed_rolling * t_rolling >> 16);
        // This is zero for a ball that is already rolling, because t_rolling is then 0.
        return (s_rolling > 0 ? s_rolling : 0);
    }

    /**
     * speed - f*t, where f is a signed acceleration. Example: 10.0 after 0.5 s of rolling friction
     * 5.5 gives 7.25.
     */
    public static int getNewSpeed(int speed, int t, int f) {
        return speed - (((t ^ f) & 0x8000000) != 0 ?
            -(int)((long)(-f) * t >> 16) :
            (int)((long)f * t >> 16));
    
    }

    /**
     * Moves forward spin toward natural roll by 5*f*t/D, with the sign d taken from the slip at
     * initial_speed.
     */
    public static int getNewSpin(int spin, int initial_speed, int t, int f) {
        int d = spin - getNaturalRoll(initial_speed);
        d = (d > 0) ? 1 : (d < 0) ? -1 : 0;
        // Worked number: f = 48 and t = 0.05 s give 5 * 2.4 = 12.0 before the division by the
        // diameter.
        int spin_acc = (5 * d) * (((t ^ f) & 0x8000000) != 0 ?
            -(int)((long)(-t) * f >> 16) :
            (int)((long)t * f >> 16));
        spin_acc = ((spin_acc ^ cOOBallDiameter) & 0x8000000) != 0 ?
            -(int)((long)(-spin_acc) * cOOBallDiameter >> 16) :
            (int)((long)spin_acc * cOOBallDiameter >> 16);

        return spin - spin_acc;
    }
    
    /**
     * The decay rate comes from cSideSpinFriction. Example: spin 0.2 over 0.05 s loses 0.25, which
     * exceeds 0.2, so the result is 0; spin 1.0 would give 0.75.
     */
    public static int getNewSideSpin(int spin, int t, int f) {
        // Apply all acc in this direction
        int d = (spin > 0) ? 1 : (spin < 0) ? -1 : 0;
        int spin_acc = d * (((cSideSpinFriction ^ t) & 0x8000000) != 0 ?
            -(int)((long)(-cSideSpinFriction) * t >> 16) :
            (int)((long)cSideSpinFriction * t >> 16));
        // Stop at zero rather than stepping past it
        return (spin_acc < 0 ? -spin_acc : spin_acc) >
               (spin < 0 ? -spin : spin) ? 0 : spin - spin_acc;
        }

    /**
     * Moves a ball by dist along its path, updates velocity, spin and spin axis in place, and
     * returns the elapsed time. If the slide ends inside dist, the rest of the distance is rolled;
     * otherwise the whole distance is slid.
     */
    public static int calcSpinVelocity(int[] ballVel, // OUT
                                       int[] ballSpin, // OUT
                                       int[] ballSpinAxis, // OUT
                                       int dist) {
        // speed is the length of ballVel, and ballVel is left holding its unit direction; the
        // later multiplications by speed rebuild the velocity from it.
        int speed = VecMath.norm2d(ballVel, ballVel);
        // returns the time taken to travel dist
        // destructive to vel
        //
        int s1 = getDistanceTillRolling(speed, ballSpin[1]),
                        t1 = getTimeTillRolling(speed, ballSpin[1]);

        // The slip direction comes from the starting speed and stays fixed for the sliding branch.
        int d = ballSpin[1] - getNaturalRoll(speed);
        // The direction of the slide
        d = (d > 0) ? 1 : (d < 0) ? -1 : 0;
        
        if (s1 < dist) {
            // A zero-length slide leaves the speed unchanged.
            if ( s1 > 0 )
                speed = getNewSpeed(speed, t1, -d * cSlidingFriction);
            // Remaining distance to cover by rolling.
            dist -= s1;

            getRollingTimeTillRest(speed);
            getRollingDistanceTillRest(speed);

            // Start rolling
            int t = getTimeTillDistanceWhileRolling(speed, dist);
            // Speed after rolling the remainder. t is rounded up to a time unit, so this can come
            // out slightly below the exact value.
            speed = getNewSpeed(speed, t, cRollingFriction);

            // Apply normal velocity
            ballVel[0] = ((ballVel[0] ^ speed) & 0x8000000) != 0 ? 
                 -(int)((long)(-ballVel[0]) * speed >> 16) :
                 (int)((long)ballVel[0] * speed >> 16)
                 ;
            ballVel[1] = ((ballVel[1] ^ speed) & 0x8000000) != 0 ? 
                -(int)((long)(-ballVel[1]) * speed >> 16) :
                (int)((long)ballVel[1] * speed >> 16)
                ;
            // After the slide the ball rolls without slipping, so forward spin is reset to natural
            // roll at the new speed.
            ballSpin[1] = getNaturalRoll(speed);

            // Decay side spin
            ballSpin[0] = getNewSideSpin(ballSpin[0], t1 + t, cSideSpinFriction);

            // The spin axis follows the new direction of travel.
            VecMath.norm2d(ballSpinAxis, ballVel);

            // Elapsed time is the slide time plus the rolling time.
            return t1 + t;
        }

        // The whole distance is covered while still sliding.
        int t = getTimeTillDistanceWhileSpinning(speed, ballSpin[1], dist);
        // Forward spin and side spin both advance by the same elapsed time t.
        ballSpin[1] = getNewSpin(ballSpin[1], speed, t, cSlidingFriction);
        ballSpin[0] = getNewSideSpin(ballSpin[0], t, cSideSpinFriction);

        // Apply normal velocity
        speed = getNewSpeed(speed, t, -d * cSlidingFriction);
        // The velocity is rebuilt from the unit direction left in ballVel.
        ballVel[0] = ((ballVel[0] ^ speed) & 0x8000000) != 0 ? 
                -(int)((long)(-ballVel[0]) * speed >> 16) :
                (int)((long)ballVel[0] * speed >> 16)
                ;
        ballVel[1] = ((ballVel[1] ^ speed) & 0x8000000) != 0 ?
            -(int)((long)(-ballVel[1]) * speed >> 16) :
            (int)((long)ballVel[1] * speed >> 16)
            ;

        // ballSpinAxis is not changed in this branch.
        return t;
    }

    /**
     * Advances one step of length t and returns whether the ball is rolling at the end of it. Once
     * wasRolling is true, the sliding branch is skipped whatever the spin.
     */
    public static boolean doBallSpin(int t,
                                  int[] ballVel,
                                  int[] ballSpin,
                                  int[] ballSpinAxis,
                                  boolean wasRolling) {
        // Advance the ball by time t: sliding friction while the spin is
        // away from natural roll, rolling friction otherwise
        boolean isRolling = false;
        // speed is the length of ballVel. dir, a shared static array, holds the direction used to
        // rebuild the velocity in the rolling branch.
        int speed = VecMath.norm2d(dir, ballVel);

            // Kept to detect whether the spin crosses natural roll during this step.
            int old_spin = ballSpin[1];

            // Same value as getNaturalRoll(speed), computed inline.
            int natural_roll = (int)(((long)speed * cOOBallRadius) >> 16);
            // A slip under 16 least bits (about 0.00024) counts as rolling, so rounding leftovers
            // don't keep a ball sliding.
            if ( !wasRolling && (ballSpin[1] - natural_roll <= -16 ||
                  ballSpin[1] - natural_roll >= 16)) {
                // Sliding: apply friction along the spin axis
                isRolling = false;
                // Linear change mu*t and angular change 5*mu*t/D for this step; t = 0.05 s gives
                // acc 2.4.
                int acc = (int) ((long)cSlidingFriction * t >> 16);
                int angular_acc = (int)((long)cSlidingFrictionX5 * t >> 16);
                angular_acc = (int) ((long)angular_acc * cOOBallDiameter >> 16);

                // Spin below natural roll means the ball slides forward faster than it turns, so
                // friction pushes back along the spin axis and adds spin.
                if (ballSpin[1] < natural_roll) {
                    ballVel[0] += ((ballSpinAxis[0] ^ -acc) & 0x8000000) != 0 ?
                           -(int)((long)(-ballSpinAxis[0]) * -acc >> 16) :
                           (int)((long)ballSpinAxis[0] * -acc >> 16);
                    ballVel[1] += ((ballSpinAxis[1] ^ -acc) & 0x8000000) != 0 ?
                           -(int)((long)(-ballSpinAxis[1]) * -acc >> 16) :
                           (int)((long)ballSpinAxis[1] * -acc >> 16);
                    // Spin grows by angular_acc, clamped to ±cMaxSpinSpeed. It can overshoot
                    // natural roll, which the crossing check below detects.
                    ballSpin[1] = (ballSpin[1] + angular_acc) < -cMaxSpinSpeed ? -cMaxSpinSpeed :
                                   (ballSpin[1] + angular_acc) > cMaxSpinSpeed ? cMaxSpinSpeed :
                                   (ballSpin[1] + angular_acc);
                } else {
                    // Spin at or above natural roll means friction pushes the ball forward along
                    // the axis.
                    ballVel[0] += ((ballSpinAxis[0] ^ acc) & 0x8000000) != 0 ?
                               -(int)((long)(-ballSpinAxis[0]) * acc >> 16) :
                               (int)((long)ballSpinAxis[0] * acc >> 16);
                    ballVel[1] += ((ballSpinAxis[1] ^ acc) & 0x8000000) != 0 ?
                               -(int)((long)(-ballSpinAxis[1]) * acc >> 16) :
                               (int)((long)ballSpinAxis[1] * acc >> 16);
                    // Spin drops, but stops at the starting natural roll instead of passing it.
                    ballSpin[1] = (ballSpin[1] - angular_acc) > natural_roll ?
                                      (ballSpin[1] - angular_acc) :
                                      natural_roll;
                }

                // The velocity changed componentwise, so the speed is read again from ballVel.
                speed = VecMath.len2d(ballVel);

            } else {
                // Rolling: apply rolling friction along the direction of travel
                speed -= (int)((long)cRollingFriction * t >> 16);
                // Rolling friction cannot reverse the ball; speed stops at zero, and a stopped
                // ball reports that it is not rolling.
                speed = speed > 0 ? speed : 0;
                if (speed == 0)
                    isRolling = false;
                else
                    isRolling = true;

                // The velocity is rebuilt along the direction of travel, so rolling never turns
                // the ball.
                ballVel[0] = ((dir[0] ^ speed) & 0x8000000) != 0 ?
                             -(int)((long)(-dir[0]) * speed >> 16) :
                             (int)((long)dir[0] * speed >> 16)
                             ;
                ballVel[1] = ((dir[1] ^ speed) & 0x8000000) != 0 ?
                            -(int)((long)(-dir[1]) * speed >> 16) :
                            (int)((long)dir[1] * speed >> 16)
                            ;
                // Rolling means no slip, so spin is pinned to natural roll and the axis to the
                // direction of travel.
                ballSpin[1] = (int)((long)speed * cOOBallRadius >> 16);
                ballSpinAxis[0] = dir[0];
                ballSpinAxis[1] = dir[1];
            }

            // If the spin crossed natural roll this step, the ball is now rolling
            int natural_roll2 = (int) ((long)speed * cOOBallRadius >> 16);
                // sp and sp2 are the signs of natural roll minus spin before and after the step; a
                // change of sign means the spin reached or passed natural roll.
                int sp =
                    natural_roll - old_spin > 0 ? 1 :
                     natural_roll - old_spin < 0 ? -1 :
                      0;
                int sp2 =
                    natural_roll2 - ballSpin[1] > 0 ? 1 :
                     natural_roll2 - ballSpin[1] < 0 ? -1 :
                      0;
                
                if ( (sp != sp2)) {
                    // Only a moving ball that was sliding switches to rolling here.
                    if (speed > 0 && !wasRolling)
                        isRolling = true;

                }

            // Side spin under 16 least bits is left alone. Larger values decay at
            // cSideSpinFriction and snap to 0 instead of changing sign.
            if (ballSpin[0] <= -16 || ballSpin[0] >= 16) {
                int angular_acc = (int) ((long)cSideSpinFriction * t >> 16);
                if (angular_acc > (ballSpin[0] < 0 ? -ballSpin[0] : ballSpin[0]))
                    ballSpin[0] = 0;
                else {
                    int d = ballSpin[0] > 0 ? 1 : (ballSpin[0] < 0 ? -1 : 0);
                    ballSpin[0] -= d * angular_acc;
                }
            }

        return isRolling;

    }

    /**
     * Scratch for doSpinTransfer, shared across calls.
     */
    private static int[] spin_transfer = new int[2];

    /**
     * Each ball loses cSpinTransfer (0.05) of the summed spins of both balls, componentwise.
     * Example: A = (2, 0) and B = (0, 4) give a transfer of (0.1, 0.2), leaving A = (1.9, -0.2)
     * and B = (-0.1, 3.8).
     */
    public static void doSpinTransfer(int[] ballSpinA, int[] ballSpinB) {
        spin_transfer[0] = ballSpinA[0] + ballSpinB[0];
        spin_transfer[1] = ballSpinA[1] + ballSpinB[1];
        
        spin_transfer[0] = ((spin_transfer[0] ^ cSpinTransfer) & 0x8000000) != 0 ? 
                -(int)((long)(-spin_transfer[0]) * cSpinTransfer >> 16) :
                (int)((long)spin_transfer[0] * cSpinTransfer >> 16)
                ;
        spin_transfer[1] = ((spin_transfer[1] ^ cSpinTransfer) & 0x8000000) != 0 ? 
                -(int)((long)(-spin_transfer[1]) * cSpinTransfer >> 16) :
                (int)((long)spin_transfer[1] * cSpinTransfer >> 16)
                ;
        ballSpinA[0] -= spin_transfer[0];
        ballSpinA[1] -= spin_transfer[1];
        ballSpinB[0] -= spin_transfer[0];
        ballSpinB[1] -= spin_transfer[1];
    }

    /**
     * Rotational energy per unit mass of a solid sphere, (1/2)(2/5)R^2 w^2 = R^2 w^2 / 5.
     */
    public static int getRotationalEnergy(int spin) {
        int w2 = (int)(((long)spin * spin) >> 16);
        int re = ((int)((long)cBallRadiusSquared * w2 >> 16)) / 5;

        return re;
    }

    /**
     * Kinetic energy per unit mass, v^2 / 2; the cushion code uses the difference of two of these.
     */
    public static int getKineticEnergy(int speed) {
        int ke = ((int)((long)speed * speed >> 16)) / 2;
        return ke;
    }

    /**
     * Scratch vectors for doCushionInducedSpinVelocity; each call overwrites them.
     */
    private static int[] veldir = new int[2];
    private static int[] parallel = new int[2];
    private static int[] orthoginal = new int[2];

    // Resolve a cushion hit: splits the velocity along the cushion tangent,
    // adds throw from the spin, rescales by restitution and returns the new spin

    public static int doCushionInducedSpinVelocity(int spin,
                                   int[] vel,
                                   int[] tangent) {
        // v0 is the incoming speed and veldir its unit direction. w0 is the negated spin, and the
        // sign is undone on return.
        int v0 = VecMath.norm2d(veldir, vel);
        int w0 = -spin;

        // A still ball keeps its spin and vel is not touched; this also keeps the later division
        // by v0 away from zero.
        if (v0 == 0)
            return spin;

        // cosine of the angle to the cushion tangent
        int o_l_cos_theta = ((veldir[0] ^ tangent[0]) & 0x8000000) != 0 ?
                           -(int)((long)(-veldir[0]) * tangent[0] >> 16) :
                            (int)((long)veldir[0] * tangent[0] >> 16)
                            ;
        o_l_cos_theta += ((veldir[1] ^ tangent[1]) & 0x8000000) != 0 ?
                       -(int)((long)(-veldir[1]) * tangent[1] >> 16) :
                        (int)((long)veldir[1] * tangent[1] >> 16)
                        ;

        // perp = [y,-x]
        orthoginal[0] = tangent[1];
        // orthoginal is the tangent turned a quarter turn, [y, -x].
        orthoginal[1] = -tangent[0];

        // The dot product with the perpendicular gives the sine of the angle; only its size is
        // kept below.
        int o_l_sin_theta = ((veldir[0] ^ orthoginal[0]) & 0x8000000) != 0 ?
                           -(int)((long)(-veldir[0]) * orthoginal[0] >> 16) :
                            (int)((long)veldir[0] * orthoginal[0] >> 16)
                            ;
        o_l_sin_theta += ((veldir[1] ^ orthoginal[1]) & 0x8000000) != 0 ?
                       -(int)((long)(-veldir[1]) * orthoginal[1] >> 16) :
                        (int)((long)veldir[1] * orthoginal[1] >> 16)
                        ;
        
        // abs
        o_l_sin_theta = o_l_sin_theta < 0 ? -o_l_sin_theta : o_l_sin_theta;
        int abs_o_l_cos_theta = o_l_cos_theta < 0 ? -o_l_cos_theta : o_l_cos_theta;

        // v0y is the speed along the cushion and v0x the speed into it, both non-negative.
        int v0y = ((v0 ^ abs_o_l_cos_theta) & 0x8000000) != 0 ?
                      -(int)((long)(-v0) * abs_o_l_cos_theta >> 16) :
                      (int)((long)v0 * abs_o_l_cos_theta >> 16);
        int v0x = ((v0 ^ o_l_sin_theta) & 0x8000000) != 0 ?
                      -(int)((long)(-v0) * o_l_sin_theta >> 16) :
                      (int)((long)v0 * o_l_sin_theta >> 16);

        // Throw along the cushion induced by the spin, note spin is negated
        int v1y = ((w0 ^ o_l_sin_theta) & 0x8000000) != 0 ?
                    -(int)((long)(-w0) * o_l_sin_theta >> 16) :
                    (int)((long)w0 * o_l_sin_theta >> 16);
        // The throw takes its sign from the side of the tangent the ball was moving toward.
        v1y = o_l_cos_theta < 0 ? -v1y : v1y;

        // Example: a square hit (cos 0, sin 1) with w0 = 4.0 gives v1y 4.0 and a throw of 2.0,
        // which passes the half-speed clamp whenever v0 is at least 4.0.
        int throw_vel = ((v1y ^ cRailInducedThrow) & 0x8000000) != 0 ?
                   -(int)((long)(-v1y) * cRailInducedThrow >> 16) :
                    (int)((long)v1y * cRailInducedThrow >> 16);
        // The throw is capped at half the incoming speed.
        int half_v = v0 >> 1;

        
        // Keep the throw under control: clamp to half the speed
        throw_vel = throw_vel < -half_v ?
                        -half_v :
                        throw_vel > half_v ?
                            half_v : throw_vel;

        // Set output vel
        v1y = v0y + throw_vel;

        // out o vector now
        parallel[0] = ((tangent[0] ^ v1y) & 0x8000000) != 0 ?
                        -(int)((long)(-tangent[0]) * v1y >> 16) :
                        (int)((long)tangent[0] * v1y >> 16)
                        ;
        parallel[1] = ((tangent[1] ^ v1y) & 0x8000000) != 0 ?
                       -(int)((long)(-tangent[1]) * v1y >> 16) :
                        (int)((long)tangent[1] * v1y >> 16)
                        ;
        // Could be negative, opposite direction if hitting pos
        if (o_l_cos_theta < 0) {
            // parallel was built from an unsigned magnitude, so its direction is flipped here to
            // follow the incoming motion along the cushion.
            parallel[0] = -parallel[0];
            parallel[1] = -parallel[1];
        }

        // Normal component is kept
        int v1x = v0x;

        // Set orthogonal from initial
        orthoginal[0] = ((orthoginal[0] ^ v1x) & 0x8000000) != 0 ?
                           -(int)((long)(-orthoginal[0]) * v1x >> 16) :
                            (int)((long)orthoginal[0] * v1x >> 16)
                            ;
        // v1x is non-negative, so the outgoing normal part always points along [tangent.y,
        // -tangent.x], whichever side the ball arrived from.
        orthoginal[1] = ((orthoginal[1] ^ v1x) & 0x8000000) != 0 ?
                           -(int)((long)(-orthoginal[1]) * v1x >> 16) :
                            (int)((long)orthoginal[1] * v1x >> 16)
                            ;

        // Add parallel and orthogonal components
        vel[0] = orthoginal[0] + parallel[0];
        vel[1] = orthoginal[1] + parallel[1];

        // v1 is the speed including the throw, before restitution.
        int v1 = (int)((long)v1x * v1x >> 16) + (int)((long)v1y * v1y >> 16);
        v1 = FixedPoint.sqrt_bits(v1);

        // The change in kinetic energy is taken out of the spin
        int de = getKineticEnergy(v0) - getKineticEnergy(v1);

        // Energy gained or lost through the throw is charged to the spin: w1^2 = w0^2 -
        // 5*|de|/R^2, the inverse of getRotationalEnergy.
        int w1 = (int)((long)w0 * w0 >> 16) - (int)((long)(5 * (de < 0 ? -de : de)) * cOOBallRadiusSquared >> 16);
        // The sign of w0 is saved because the root works on a magnitude. If the energy removed
        // exceeds w0^2, the absolute value keeps the root defined.
        boolean w1_neg = w0 < 0;
        w1 = w1 < 0 ? -w1 : w1;
        w1 = FixedPoint.sqrt_bits(w1);
        if (w1_neg)
            w1 = -w1;

        // Now transfer some of the speed along the cushion back to spin
        int scale = (int) (((long)v0x << 16) /  v0 );
        scale = o_l_cos_theta < 0 ? - scale : scale;

        // Added spin is dw = v0y * sin * cRailInducedSpin. It is largest near 45 degrees and zero
        // for a square hit or one moving exactly along the cushion.
        int dw = ((v0y ^  scale ) & 0x8000000) != 0 ?
            -(int)((long)(-v0y) *  scale  >> 16) :
             (int)((long)v0y *  scale  >> 16);
        dw = ((dw ^ cRailInducedSpin) & 0x8000000) != 0 ?
            -(int)((long)(-dw) * cRailInducedSpin >> 16) :
             (int)((long)dw * cRailInducedSpin >> 16);
        w1 += dw;

        // Apply restitution to the outgoing speed
        int v3 = ((v0 ^ cRestitution) & 0x8000000) != 0 ?
                   -(int)((long)(-v0) * cRestitution >> 16) :
                    (int)((long)v0 * cRestitution >> 16);
        // The direction of the combined components is kept, but the length becomes 0.75 * v0, so
        // the outgoing speed ignores the throw. For example, v0 10.0 leaves at 7.5.
        VecMath.norm2d(vel, vel);
        vel[0] = ((vel[0] ^ v3) & 0x8000000) != 0 ?
                    -(int)((long)(-vel[0]) * v3 >> 16) :
                    (int)((long)vel[0] * v3 >> 16);
        vel[1] = ((vel[1] ^ v3) & 0x8000000) != 0 ?
                    -(int)((long)(-vel[1]) * v3 >> 16) :
                    (int)((long)vel[1] * v3 >> 16);

        // Negating undoes the sign flip made at the start.
        return -w1;
    }

    /**
     * Scratch for doImpactVelocityTransfer; target_dir and velocity have a third slot that the dot
     * product reads.
     */
    private static int[] target_dir = new int[3];

    private static int[] velocity = new int[3];
    /**
     * Direction scratch written by doBallSpin.
     */
    private static int[] dir = new int[2];

    /**
     * Moves the part of A's velocity that lies along the line from A's centre to B's out of A and
     * into B. Only the x and y components change.
     */
    public static void doImpactVelocityTransfer(int[] in_out_ballVel_A,
                                    int[] in_out_ballVel_B,
                                    int[] ballPos_A,
                                    int[] ballPos_B,
                                    int ballSpin_A) {

        // Get the direction for impact transfer
        target_dir[0] = ballPos_B[0] - ballPos_A[0];
        target_dir[1] = ballPos_B[1] - ballPos_A[1];
        
        // Unit vector from A toward B.
        VecMath.norm2d(target_dir, target_dir);

        // Speed and direction of ball A
        int speed = VecMath.norm3d(velocity, in_out_ballVel_A);

        // velocity towards ball B
        int dot = ((velocity[0] ^ target_dir[0]) & 0x8000000) != 0 ?
                -(int)((long)(-velocity[0]) * target_dir[0] >> 16) :
                (int)((long)velocity[0] * target_dir[0] >> 16);
        // dot is the cosine between A's direction of travel and the line of centres.
        dot += ((velocity[1] ^ target_dir[1]) & 0x8000000) != 0 ?
                -(int)((long)(-velocity[1]) * target_dir[1] >> 16) :
                (int)((long)velocity[1] * target_dir[1] >> 16);
        dot += ((velocity[2] ^ target_dir[2]) & 0x8000000) != 0 ?
                -(int)((long)(-velocity[2]) * target_dir[2] >> 16) :
                (int)((long)velocity[2] * target_dir[2] >> 16);

        // If A is moving away from B or square across the line, nothing is transferred.
        if (dot <= 0)
            return;

                // out_speed is A's speed along the line of centres. Example: A moving at 10.0
                // straight at B gives dot 1.0, so A stops and B gains 10.0; at 60 degrees off the
                // line, dot is 0.5 and 5.0 is moved.
                int out_speed = ((dot ^ speed) & 0x8000000) != 0 ? 
                   -(int)((long)(-dot) * speed >> 16) :
                    (int)((long)dot * speed >> 16)
                    ;
                target_dir[0] = ((target_dir[0] ^ out_speed) & 0x8000000) != 0 ?
                     -(int)((long)(-target_dir[0]) * out_speed >> 16) :
                     (int)((long)target_dir[0] * out_speed >> 16)
                     ;
                target_dir[1] = ((target_dir[1] ^ out_speed) & 0x8000000) != 0 ?
                     -(int)((long)(-target_dir[1]) * out_speed >> 16) :
                     (int)((long)target_dir[1] * out_speed >> 16)
                     ;

                // Transfer the velocity along the impact direction from A to B
                in_out_ballVel_B[0] += target_dir[0];
                // Both balls change by the same vector in opposite directions, so the sum of their
                // velocities is unchanged.
                in_out_ballVel_B[1] += target_dir[1];
                in_out_ballVel_A[0] -= target_dir[0];
                in_out_ballVel_A[1] -= target_dir[1];

    }

}
