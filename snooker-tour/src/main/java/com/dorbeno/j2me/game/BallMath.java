package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

/**
 * Ball motion on the cloth, all 16.16 fixed point in inches and seconds: a struck ball slides
 * until its spin matches natural roll, then rolls to rest; cushions and other balls take some of
 * its speed. Written from PoolTable's calls (no part holds it; 038's Physics is another build of
 * it in the snooker module).
 */
final class BallMath {
	/** Speed of a full-power shot. */
	public static final int maxSpeed = FixedPoint.stringToFP("170.0");
	/** Spin of full screw or side. */
	public static final int spinFactor = FixedPoint.stringToFP("100.0");
	/** Deceleration while sliding. */
	public static final int friction = FixedPoint.stringToFP("48.0");
	/** Speed a ball keeps after striking another. */
	public static final int restitution = FixedPoint.stringToFP("0.95");
	/** Acceleration of a ball into a pocket mouth it hangs over. */
	public static final int pocketPull = FixedPoint.stringToFP("48.0");

	private static final int rollingFriction = FixedPoint.stringToFP("5.5");
	private static final int sideFriction = FixedPoint.stringToFP("5.0");
	private static final int cushionRestitution = FixedPoint.stringToFP("0.75");
	private static final int spinTransfer = FixedPoint.stringToFP("0.05");
	// 2/7: the share of the slip a sliding ball loses before it rolls
	private static final int slipShare = 18724;

	private static int[] dir = new int[2];
	private static int[] normal = new int[2];

	/** The spin of a ball rolling without slip at this speed. */
	public static int rollingSpin(int speed) {
		return VecMath.divFP(speed, TrackGeometry.halfLineWidth);
	}

	// +1 while the spin runs ahead of natural roll, -1 while it lags, 0 when rolling (within the
	// rounding of the fixed-point speed, 1/16 turn a second)
	private static int slip(int speed, int spin) {
		int d = spin - rollingSpin(speed);
		return d > 4096 ? 1 : (d < -4096 ? -1 : 0);
	}

	/** Time until a sliding ball rolls; 0 when it already rolls. */
	public static int slideTime(int speed, int spin) {
		int d = slip(speed, spin);
		if (d == 0)
			return 0;
		int t = FixedPoint.fpMul(FixedPoint.fpMul(TrackGeometry.halfLineWidth, spin) - speed, slipShare);
		return Math.max(0, VecMath.divFP(t * d, friction));
	}

	// speed when the ball starts to roll
	private static int rollingStart(int speed, int spin) {
		return Math.max(0, speed + FixedPoint.fpMul(friction, slideTime(speed, spin)) * slip(speed, spin));
	}

	/** Time until the ball comes to rest. */
	public static int travelTime(int speed, int spin) {
		return slideTime(speed, spin) + VecMath.divFP(rollingStart(speed, spin), rollingFriction);
	}

	/** Distance the ball covers until it comes to rest. */
	public static int travelDistance(int speed, int spin) {
		int slide = slideTime(speed, spin);
		int rolling = rollingStart(speed, spin);
		int sliding = FixedPoint.fpMul((speed + rolling) / 2, slide);
		int roll = FixedPoint.fpMul(rolling / 2, VecMath.divFP(rolling, rollingFriction));
		return Math.max(0, sliding + roll);
	}

	/** Top or back spin after sliding for time t with friction f; it moves towards natural roll. */
	public static int updateSpin(int spin, int speed, int t, int f) {
		int change = VecMath.divFP(5 * FixedPoint.fpMul(t, f), TrackGeometry.lineWidth);
		return spin - change * slip(speed, spin);
	}

	/** Side spin after time t; it wears off to nothing and does not turn round. */
	public static int decaySpin(int spin, int t) {
		int change = FixedPoint.fpMul(sideFriction, t);
		if (change >= Math.abs(spin))
			return 0;
		return spin > 0 ? spin - change : spin + change;
	}

	/**
	 * One step of time t: friction acts on vel along its motion and spin follows; slide is the
	 * line the ball was sent along. Returns true while the ball slides.
	 */
	public static boolean advance(int t, int[] vel, int[] spin, int[] slide, boolean sliding) {
		int speed = VecMath.norm2d(dir, vel);
		int d = slip(speed, spin[1]);
		spin[0] = decaySpin(spin[0], t);
		if (d != 0 && speed > 0) {
			// the cloth drags the ball along its motion (the cue's line until a cushion or a ball
			// turns it): follow speeds it up, screw slows it down
			int push = FixedPoint.fpMul(friction, t) * d;
			vel[0] += FixedPoint.fpMul(dir[0], push);
			vel[1] += FixedPoint.fpMul(dir[1], push);
			int newSpeed = VecMath.len2d(vel);
			spin[1] = updateSpin(spin[1], speed, t, friction);
			if (slip(newSpeed, spin[1]) != d) {
				// the slip has run out within the step
				spin[1] = rollingSpin(newSpeed);
				return false;
			}
			return true;
		}
		int newSpeed = Math.max(0, speed - FixedPoint.fpMul(rollingFriction, t));
		vel[0] = FixedPoint.fpMul(dir[0], newSpeed);
		vel[1] = FixedPoint.fpMul(dir[1], newSpeed);
		spin[1] = rollingSpin(newSpeed);
		return false;
	}

	/** Moves the ball's state on by the distance dist along its path; returns the time taken. */
	public static int advanceBy(int[] vel, int[] spin, int[] slide, int dist) {
		int speed = VecMath.norm2d(dir, vel);
		if (speed <= 0)
			return 0;
		int t = VecMath.divFP(dist, speed);
		int newSpeed = Math.max(0, speed - FixedPoint.fpMul(rollingFriction, t));
		if (slip(speed, spin[1]) != 0)
			spin[1] = updateSpin(spin[1], speed, Math.min(t, slideTime(speed, spin[1])), friction);
		else
			spin[1] = rollingSpin(newSpeed);
		spin[0] = decaySpin(spin[0], t);
		vel[0] = FixedPoint.fpMul(dir[0], newSpeed);
		vel[1] = FixedPoint.fpMul(dir[1], newSpeed);
		return t;
	}

	/**
	 * Bounces vel off a cushion running along the unit direction cushion (as TrackGeometry gives
	 * it), losing speed into the cushion; side spin throws the ball along the cushion and half of
	 * it is used up. Returns the side spin left.
	 */
	public static int reflectVector(int sideSpin, int[] vel, int[] cushion) {
		// the part of the speed across the cushion turns round
		normal[0] = -cushion[1];
		normal[1] = cushion[0];
		int across = VecMath.dot2d(vel, normal);
		int back = FixedPoint.fpMul(across, 65536 + cushionRestitution);
		vel[0] -= FixedPoint.fpMul(normal[0], back);
		vel[1] -= FixedPoint.fpMul(normal[1], back);
		int throwSpeed = FixedPoint.fpMul(FixedPoint.fpMul(sideSpin, TrackGeometry.halfLineWidth), 32768);
		vel[0] += FixedPoint.fpMul(cushion[0], throwSpeed);
		vel[1] += FixedPoint.fpMul(cushion[1], throwSpeed);
		return sideSpin / 2;
	}

	/** Passes the speed along the line of centres from the striking ball a to the struck ball b. */
	public static void collide(int[] velA, int[] velB, int[] posA, int[] posB) {
		normal[0] = posB[0] - posA[0];
		normal[1] = posB[1] - posA[1];
		if (VecMath.norm2d(normal, normal) == 0)
			return;
		int closing = VecMath.dot2d(velA, normal) - VecMath.dot2d(velB, normal);
		if (closing <= 0)
			return;
		velA[0] -= FixedPoint.fpMul(normal[0], closing);
		velA[1] -= FixedPoint.fpMul(normal[1], closing);
		velB[0] += FixedPoint.fpMul(normal[0], closing);
		velB[1] += FixedPoint.fpMul(normal[1], closing);
	}

	/** Two touching balls share a little of their spin. */
	public static void exchangeSpin(int[] spinA, int[] spinB) {
		for (int i = 0; i < 2; i++) {
			int share = FixedPoint.fpMul(spinA[i] - spinB[i], spinTransfer);
			spinA[i] -= share;
			spinB[i] += share;
		}
	}
}
