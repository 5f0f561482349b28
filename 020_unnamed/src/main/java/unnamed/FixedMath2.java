/*
 * Fixed-point 16.16 arithmetic for a driving model. It holds tuning constants parsed from decimal
 * strings and reciprocals that turn division into multiply-and-shift. Its routines compute speed
 * change, load, slip decay, contact response and impulse transfer on int vectors, and most
 * products widen to long, multiply, then shift right by 16. integrateStep and updateSuspension
 * build on the root, load and decay helpers and write their results into the caller's arrays. The
 * vector routines keep intermediates in private static scratch arrays, so each call overwrites
 * what the previous one left there.
 */
package unnamed;

public final class FixedMath2
{
	public static final int frictionA = FixedMath.parseFixed("0.75");
	public static final int frictionB = FixedMath.parseFixed("0.95");

	public static final int massScale = FixedMath.parseFixed("48.0");
	public static final int massScaleDouble = massScale * 5;
	/**
	 * Reciprocal in 16.16, because 2^32 divided by a 16.16 value gives its inverse in 16.16. With
	 * 48.0 as 3145728 raw this is 1365 raw, about 1/48, so later code divides by massScale with a
	 * multiply.
	 */
	public static final int invMassScale = (int)(0x100000000L / massScale);

	public static final int gripScale = FixedMath.parseFixed("5.5");
	/**
	 * Same reciprocal form: 5.5 is 360448 raw, and 2^32/360448 truncates to 11915.
	 */
	public static final int invGripScale = (int)(0x100000000L / gripScale);

	public static final int maxSlip = FixedMath.parseFixed("5.0");
	public static final int minSlip = FixedMath.parseFixed("0.05");
	public static final int maxSteer = FixedMath.parseFixed("100.0");
	public static final int maxSpeedLimit = FixedMath.parseFixed("170.0");

	public static final int unitOne = FixedMath.parseFixed("1.0");
	public static final int halfValue = FixedMath.parseFixed("0.5");
	public static final int cruiseSpeed = FixedMath.parseFixed("48.0");

	/**
	 * These are computed from Scale when the class initializes: scaleQ squared in 16.16, then
	 * three reciprocals. A zero scaleQ, scaleP or squared value makes initialization throw
	 * ArithmeticException.
	 */
	public static int speedSquaredScale = (int)((long)Scale.scaleQ * ((long)Scale.scaleQ) >> 16);
	public static int invSpeedSquared = (int)(0x100000000L / speedSquaredScale);
	public static int invSpeed = (int)(0x100000000L / Scale.scaleQ);
	public static int invMaxSpeed = (int)(0x100000000L / Scale.scaleP);

	private static int[] tmpVelocity = new int[] { 0, 0 };

	private static int[] tmpAxis = new int[] { 0, 0 };

	private static int[] tmpOffset = new int[] { 0, 0 };

	private static int[] tmpNormal = new int[] { 0, 0 };

	private static int[] tmpDelta = new int[] { 0, 0, 0 };

	private static int[] tmpImpulse = new int[] { 0, 0, 0 };

	private static int[] tmpTarget = new int[] { 0, 0 };

	public static final int scaleByQ(final int a)
	{
		// Divides by Scale.scaleQ through its reciprocal. If scaleQ were 2.0, invSpeed would be
		// 32768, and 4.0 (262144) would become 262144*32768>>16 = 131072, which is 2.0.
		int r = (int)((((long)a) * invSpeed) >> 16);
		return r;
	}

	public static final int halfOfCurve(final int a)
	{
		// The curve is 0 below the threshold, so the result stays 0 until a passes it and is then
		// a times the curve, halved.
		int curve = thresholdedLimit(a);

		return (((a ^ curve) & 0x8000000) != 0 ? -(int)((((long)-a) * curve) >> 16) : (int)((((long)a) * curve) >> 16)) / 2;
	}

	public static final int thresholdedLimit(final int a)
	{
		int limit = a;
		// Divides by gripScale, rounds up to the next 1/20 step and removes one step, so 0 maps to
		// 0. For a = 5.5 this gives 65532, scaleRamp makes it 65520, and minus 3276 leaves 62244,
		// about 0.95.
		limit = ((limit ^ invGripScale) & 0x8000000) != 0 ? -(int)((((long)-limit) * invGripScale) >> 16) : (int)((((long)limit) * invGripScale) >> 16);
		limit = scaleRamp(limit);
		limit -= 3276;

		if(limit > 0) return limit;
		else return 0;
	}

	public static final int computeDelta(final int a, int b)
	{
		int delta = 0, direction = b - scaleByQ(a);
		int sign = direction > 0 ? 1 : direction < 0 ? -1 : 0;
		
		// When b equals scaleByQ(a) exactly the result is 0 without ramping; otherwise scaleRamp
		// makes it 0 or a multiple of 3276.
		if(sign != 0)
		{
			delta = b;
			delta = ((delta ^ Scale.scaleQ) & 0x8000000) != 0 ? -(int)((((long)-Scale.scaleQ) * delta) >> 16) : (int)((((long)Scale.scaleQ) * delta) >> 16);
			delta -= a;

			delta = ((delta ^ 0x4924) & 0x8000000) != 0 ? -(int)((((long)-delta) * 18724L) >> 16) : (int)((((long)delta) * 18724L) >> 16);
			// For positive scaleQ the gap b*scaleQ - a has the sign of direction, so multiplying
			// by sign/massScale gives its magnitude over massScale.
			delta = ((delta ^ (invMassScale * sign)) & 0x8000000) != 0 ? -(int)((((long)-delta) * (invMassScale * sign)) >> 16) : (int)((((long)delta) * (invMassScale * sign)) >> 16);
			delta = scaleRamp(delta);
		}

		return delta;
	}

	// Rounds a non-negative value up to the next step of 1/20 (3276 in 16.16 fixed point).
	public static final int scaleRamp(final int a)
	{
		// a*20 is int arithmetic, so inputs above about 1638.0 overflow before the shift.
		int ramp = a * 20;
		ramp >>= 16;
		// Exact steps still move up: 0 becomes 3276, 3276 stays 3276, and 1.0 (65536) becomes 21
		// steps, or 68796.
		ramp++;
		ramp <<= 16;

		if(a < 0) return 0;
		else return (int)((((long)ramp) * 3276L) >> 16);
	}

	public static final int blendMagnitude(final int a, final int b)
	{
		final int direction = a;
		final int friction = b;

		// value ± scaled are the roots (a ± sqrt(a² - 2·b·gripScale)) / gripScale of a·t -
		// gripScale·t²/2 = b.
		int value = ((direction ^ invGripScale) & 0x8000000) != 0 ? -(int)((((long)-direction) * invGripScale) >> 16) : (int)((((long)direction) * invGripScale) >> 16);
		
		int scaled = (int)((((long)direction) * direction) >> 16);
		scaled -= 2 * (((friction ^ gripScale) & 0x8000000) != 0 ? -(int)((((long)-friction) * gripScale) >> 16) : (int)((((long)friction) * gripScale) >> 16));

		scaled = FixedMath.sqrt(scaled);

		scaled = ((scaled ^ invGripScale) & 0x8000000) != 0 ? -(int)((((long)-scaled) * invGripScale) >> 16) : (int)((((long)scaled) * invGripScale) >> 16);	

		int v1 = value + scaled;
		int v2 = value - scaled;

		// Keeps the smaller root unless it is negative, in which case the larger one is used; if
		// both are negative, scaleRamp returns 0.
		if(v1 < v2) value = v1;
		else value = v2;

		if(value < 0)
		{
			if(v1 > v2) value = v1;
			else value = v2;
		}

		value = scaleRamp(value);
		return value;
	}

	public static final int computeDeltaBlend(int a, final int b, final int c)
	{
		int direction = b - scaleByQ(a);
		int sign = direction > 0 ? 1 : direction < 0 ? -1 : 0;

		int value = a;
		// Uses the same root choice as blendMagnitude, here for a·t + sign·massScale·t²/2 = c,
		// with value = -a·sign/massScale and scaled = sqrt(a² +
		// 2·sign·massScale·c)·sign/massScale.
		value = ((value ^ (invMassScale * sign)) & 0x8000000) != 0 ? -(int)((((long)-value) * (invMassScale * sign)) >> 16) : (int)((((long)value) * (invMassScale * sign)) >> 16);
		value = -value;

		int scaled = (int)((((long)a) * a) >> 16);
		scaled += 2 * sign * (int)((((long)massScale) * c) >> 16);

		scaled = FixedMath.sqrt(scaled);

		scaled = ((scaled ^ (invMassScale * sign)) & 0x8000000) != 0 ? -(int)((((long)-scaled) * (invMassScale * sign)) >> 16) : (int)((((long)scaled) * (invMassScale * sign)) >> 16);

		int v1 = value + scaled;
		int v2 = value - scaled;

		if(v1 < v2) value = v1;
		else value = v2;

		if(value < 0)
		{
			if(v1 > v2) value = v1;
			else value = v2;
		}

		value = scaleRamp(value);
		return value;
	}

	public static final int computeFriction(int a, int b)
	{
		// The target is -maxSteer. The root is scaled by 5·massScale, divided by Scale.scaleP and
		// by maxSteer, then negated.
		int delta = computeDeltaBlend(a, -maxSteer, b);

		int k = delta;
		k = ((k ^ (massScaleDouble)) & 0x8000000) != 0 ? -(int)((((long)-k) * (massScaleDouble)) >> 16) : (int)((((long)k) * (massScaleDouble)) >> 16);
		k = ((k ^ invMaxSpeed) & 0x8000000) != 0 ? -(int)((((long)-k) * invMaxSpeed) >> 16) : (int)((((long)k) * invMaxSpeed) >> 16);
		k = -(int)((((long)k) << 16) / maxSteer);

		return k;
	}

	public static final int computeLoad(final int a, final int b)
	{
		final int delta = computeDelta(a, b);
		final int target = b;

		// friction is a moved by massScale·delta toward the target side given by computeDelta's
		// sign test.
		int friction = a + (((massScale ^ delta) & 0x8000000) != 0 ? -(int)((((long)-massScale) * delta) >> 16) : (int)((((long)massScale) * delta) >> 16)) * (target - scaleByQ(a) > 0 ? 1 : target - scaleByQ(a) < 0 ? -1 : 0);
		// The average of the start and end values times delta is the area under a straight-line
		// change. The curve term is added, and the sum is clamped at 0.
		int squared = (friction + a) / 2;
		int load = ((squared ^ delta) & 0x8000000) != 0 ? -(int)((((long)-squared) * delta) >> 16) : (int)((((long)squared) * delta) >> 16);
		
		int curve = friction > 0 ? friction : 0;
		curve = halfOfCurve(curve);

		if(load + curve > 0) return load + curve;
		else return 0;
	}

	public static final int computeLoadPos(final int a, final int b)
	{
		final int delta = computeDelta(a, b);
		final int target = b;

		int friction = a + (((massScale ^ delta) & 0x8000000) != 0 ? -(int)((((long)-massScale) * delta) >> 16) : (int)((((long)massScale) * delta) >> 16)) * (target - scaleByQ(a) > 0 ? 1 : target - scaleByQ(a) < 0 ? -1 : 0);
		int limited = friction > 0 ? friction : 0;
		// Unlike computeLoad, this adds delta itself plus thresholdedLimit of the non-negative end
		// value.
		limited = thresholdedLimit(limited);

		if(delta + limited > 0) return delta + limited;
		else return 0;
	}

	public static final int computeLoadChecked(int a, int b)
	{
		int delta = computeDelta(a, b);
		int target = b;
		
		int friction = a + (((massScale ^ delta) & 0x8000000) != 0 ? -(int)((((long)-massScale) * delta) >> 16) : (int)((((long)massScale) * delta) >> 16)) * (target - scaleByQ(a) > 0 ? 1 : target - scaleByQ(a) < 0 ? -1 : 0);
		int squared = (friction + a) / 2;
		int load = ((squared ^ delta) & 0x8000000) != 0 ? -(int)((((long)-squared) * delta) >> 16) : (int)((((long)squared) * delta) >> 16);

		// Same product as computeLoad without the curve term; integrateStep compares it against
		// its budget d.
		if(load > 0) return load;
		else return 0;
	}

	public static final int subtractProduct(final int a, final int b, final int c)
	{
		// Computes a - c·b: a = 2.0, b = 0.5 and c = 2.0 give 1.0.
		return a - (((c ^ b) & 0x8000000) != 0 ? -(int)((((long)-c) * b) >> 16) : (int)((((long)c) * b) >> 16));
	}

	public static final int subtractScaled(int a, int b, final int c, final int d)
	{
		int direction = a - scaleByQ(b);

		int bc = ((c ^ d) & 0x8000000) != 0 ? -(int)((((long)-c) * d) >> 16) : (int)((((long)c) * d) >> 16);
		// Steps a toward b/scaleQ by 5·c·d/scaleP. The step is not clamped, so it can pass
		// b/scaleQ; when they are equal, a is returned.
		int result = 5 * (direction > 0 ? 1 : direction < 0 ? -1 : 0) * bc;

		result = ((result ^ invMaxSpeed) & 0x8000000) != 0 ? -(int)((((long)-result) * invMaxSpeed) >> 16) : (int)((((long)result) * invMaxSpeed) >> 16);
		return a - result;
	}

	public static final int deadZone(int a, final int b, final int c)
	{
		// Shrinks a toward zero by maxSlip·b, returning 0 when the step would cross zero. With b =
		// 0.1 the step is 0.5, so 2.0 becomes 1.5 and -0.3 becomes 0.
		int inverted = a > 0 ? 1 : a < 0 ? -1 : 0;
		inverted *= ((maxSlip ^ b) & 0x8000000) != 0 ? -(int)((((long)-maxSlip) * b) >> 16) : (int)((((long)maxSlip) * b) >> 16);

		if((inverted < 0 ? -inverted : inverted) > (a < 0 ? -a : a)) return 0;
		else return a - inverted;
	}

	public static final int integrateStep(int[] a, int[] b, final int[] c, final int d)
	{
		// a now holds its direction and speed holds its length; either branch later multiplies a
		// back into a velocity.
		int speed = Vector2.normalize(a, a);
		int load = FixedMath2.computeLoadChecked(speed, b[1]);
		int delta = FixedMath2.computeDelta(speed, b[1]);

		int direction = b[1] - FixedMath2.scaleByQ(speed);
		int sign = direction > 0 ? 1 : direction < 0 ? -1 : 0;

		// When the full delta's load fits in d, speed first moves by massScale·delta toward the
		// target and blendMagnitude spends the rest of d at gripScale. Otherwise computeDeltaBlend
		// finds how far into the delta d reaches.
		if(load < d)
		{
			if(load > 0)
			{
				speed = FixedMath2.subtractProduct(speed, delta, -sign * FixedMath2.massScale);
			}

			int remaining = d - load;
			int jump = FixedMath2.blendMagnitude(speed, remaining);
			int newSpeed = FixedMath2.subtractProduct(speed, jump, FixedMath2.gripScale);

			// a becomes the old direction times newSpeed. b[1] is reset to newSpeed/scaleQ, b[0]
			// decays by delta + jump, and only this branch writes c.
			a[0] = ((a[0] ^ newSpeed) & 0x8000000) != 0 ? -(int)((((long)-a[0]) * newSpeed) >> 16) : (int)((((long)a[0]) * newSpeed) >> 16);
			a[1] = ((a[1] ^ newSpeed) & 0x8000000) != 0 ? -(int)((((long)-a[1]) * newSpeed) >> 16) : (int)((((long)a[1]) * newSpeed) >> 16);

			b[1] = FixedMath2.scaleByQ(newSpeed);
			b[0] = FixedMath2.deadZone(b[0], delta + jump, FixedMath2.maxSlip);

			Vector2.normalize(c, a);
			return delta + jump;
		}
		else
		{
			int blend = FixedMath2.computeDeltaBlend(speed, b[1], d);

			// Here b[1] steps toward speed/scaleQ instead of being reset, and the return value is
			// blend.
			b[1] = FixedMath2.subtractScaled(b[1], speed, blend, FixedMath2.massScale);
			b[0] = FixedMath2.deadZone(b[0], blend, FixedMath2.maxSlip);

			int newSpeed = FixedMath2.subtractProduct(speed, blend, -sign * FixedMath2.massScale);
			
			a[0] = ((a[0] ^ newSpeed) & 0x8000000) != 0 ? -(int)((((long)-a[0]) * newSpeed) >> 16) : (int)((((long)a[0]) * newSpeed) >> 16);
			a[1] = ((a[1] ^ newSpeed) & 0x8000000) != 0 ? -(int)((((long)-a[1]) * newSpeed) >> 16) : (int)((((long)a[1]) * newSpeed) >> 16);
			
			return blend;
		}
	}

	public static final boolean updateSuspension(int a, final int[] b, final int[] c, final int[] d, final boolean e)
	{
		boolean transition;
		int linearVelocity = Vector2.normalize(tmpTarget, b);
		int previous = c[1];
		int target = (int)((((long)linearVelocity) * invSpeed) >> 16);
		int speed;

		// Within 16 raw units of the target the suspension counts as settled.
		if(!e && (c[1] - target <= -16 || c[1] - target >= 16))
		{
			// b is pushed along d by massScale·a, against d when c[1] is below target, and c[1]
			// moves toward target by 5·massScale·a/scaleP.
			transition = false;

			int push = (int)((((long)massScale) * a) >> 16);
			int squaredDelta = (int)((((long)massScaleDouble) * a) >> 16);
			squaredDelta = (int)((((long)squaredDelta) * invMaxSpeed) >> 16);

			if(c[1] < target)
			{
				b[0] += ((d[0] ^ -push) & 0x8000000) != 0 ? -(int)((((long)-d[0]) * -push) >> 16) : (int)((((long)d[0]) * -push) >> 16);
				b[1] += ((d[1] ^ -push) & 0x8000000) != 0 ? -(int)((((long)-d[1]) * -push) >> 16) : (int)((((long)d[1]) * -push) >> 16);

				// A rising c[1] is clamped only to ±maxSteer, so it can pass target; a falling
				// c[1] is floored at target.
				c[1] = c[1] + squaredDelta < -maxSteer ? -maxSteer : c[1] + squaredDelta > maxSteer ? maxSteer : c[1] + squaredDelta;
			}
			else
			{
				b[0] += ((d[0] ^ push) & 0x8000000) != 0 ? -(int)((((long)-d[0]) * push) >> 16) : (int)((((long)d[0]) * push) >> 16);
				b[1] += ((d[1] ^ push) & 0x8000000) != 0 ? -(int)((((long)-d[1]) * push) >> 16) : (int)((((long)d[1]) * push) >> 16);

				c[1] -= squaredDelta;
				c[1] = c[1] > target ? c[1] : target;
			}

			speed = Vector2.length(b);
		}
		else
		{
			// Speed drops by gripScale·a but never below 0. b is rebuilt along its own direction,
			// c[1] follows the new speed, and d takes that direction.
			int reduced = linearVelocity - (int)((((long)gripScale) * a) >> 16);
			speed = reduced > 0 ? reduced : 0;

			if(speed == 0) transition = false;
			else transition = true;

			b[0] = ((tmpTarget[0] ^ speed) & 0x8000000) != 0 ? -(int)((((long)-tmpTarget[0]) * speed) >> 16) : (int)((((long)tmpTarget[0]) * speed) >> 16);
			b[1] = ((tmpTarget[1] ^ speed) & 0x8000000) != 0 ? -(int)((((long)-tmpTarget[1]) * speed) >> 16) : (int)((((long)tmpTarget[1]) * speed) >> 16);

			c[1] = (int)((((long)speed) * invSpeed) >> 16);

			d[0] = tmpTarget[0];
			d[1] = tmpTarget[1];
		}

		int newTarget = (int)((((long)speed) * invSpeed) >> 16);

		// Also reports a transition when the signs of target - previous and newTarget - c[1]
		// differ, with zero counted as its own sign, while speed is positive and e is false.
		if((target - previous > 0 ? 1 : target - previous < 0 ? -1 : 0) != (newTarget - c[1] > 0 ? 1 : newTarget - c[1] < 0 ? -1 : 0) && speed > 0 && !e)
		{
			transition = true;
		}

		// c[0] decays toward 0 by maxSlip·a, clamping at 0; values within 16 raw units are left
		// unchanged.
		if(c[0] <= -16 || c[0] >= 16)
		{
			int slip = (int)((((long)maxSlip) * a) >> 16);

			if(slip > (c[0] < 0 ? -c[0] : c[0])) c[0] = 0;
			else c[0] -= (c[0] > 0 ? 1 : c[0] < 0 ? -1 : 0) * slip;
		}

		return transition;
	}

	public static final void projectVelocity(int[] a, final int[] b)
	{
		// Each vector loses minSlip of the pair's sum: a = b = (1.0, 0) sum to (2.0, 0), lose
		// about (0.1, 0), and end near (0.9, 0).
		tmpVelocity[0] = a[0] + b[0];
		tmpVelocity[1] = a[1] + b[1];

		final int mag = minSlip;
		tmpVelocity[0] = ((tmpVelocity[0] ^ mag) & 0x8000000) != 0 ? -(int)((((long)-tmpVelocity[0]) * mag) >> 16) : (int)((((long)tmpVelocity[0]) * mag) >> 16);
		tmpVelocity[1] = ((tmpVelocity[1] ^ mag) & 0x8000000) != 0 ? -(int)((((long)-tmpVelocity[1]) * mag) >> 16) : (int)((((long)tmpVelocity[1]) * mag) >> 16);

		a[0] -= tmpVelocity[0];
		a[1] -= tmpVelocity[1];

		b[0] -= tmpVelocity[0];
		b[1] -= tmpVelocity[1];
	}

	public static final int square(final int a)
	{
		final int limit = a;

		int r1 = limit;
		// Returns a² halved: 2.0 gives 2.0 and 1.0 gives 0.5.
		r1 = ((r1 ^ limit) & 0x8000000) != 0 ? -(int)((((long)-r1) * limit) >> 16) : (int)((((long)r1) * limit) >> 16);

		int r2 = (r1) / 2;

		return r2;
	}

	public static final int solveContact(final int a, int[] b, int[] c)
	{
		int linearVelocity = Vector2.normalize(FixedMath2.tmpAxis, b);
		int negLimit = -a;

		// A zero-length b returns a with b unchanged, which also keeps the later division by
		// linearVelocity from dividing by zero.
		if(linearVelocity == 0) return a;

		// component of the direction along the contact
		int p = (((tmpAxis[0] ^ c[0]) & 0x8000000) != 0 ? -(int)((((long)-tmpAxis[0]) * c[0]) >> 16) : (int)((((long)tmpAxis[0]) * c[0]) >> 16))
				+ (((tmpAxis[1] ^ c[1]) & 0x8000000) != 0 ? -(int)((((long)-tmpAxis[1]) * c[1]) >> 16) : (int)((((long)tmpAxis[1]) * c[1]) >> 16));

		tmpNormal[0] = c[1];
		tmpNormal[1] = -c[0];

		// component of the direction across the contact
		int alpha = (((tmpAxis[0] ^ tmpNormal[0]) & 0x8000000) != 0 ? -(int)((((long)-tmpAxis[0]) * tmpNormal[0]) >> 16) : (int)((((long)tmpAxis[0]) * tmpNormal[0]) >> 16))
				+ (((tmpAxis[1] ^ tmpNormal[1]) & 0x8000000) != 0 ? -(int)((((long)-tmpAxis[1]) * tmpNormal[1]) >> 16) : (int)((((long)tmpAxis[1]) * tmpNormal[1]) >> 16));
		alpha = alpha < 0 ? -alpha : alpha;

		int pAbs = p < 0 ? -p : p;

		// pp and aa are the speed along and across the contact; al scales -a by the across part
		// and takes the sign of p.
		int pp = ((linearVelocity ^ pAbs) & 0x8000000) != 0 ? -(int)((((long)-linearVelocity) * pAbs) >> 16) : (int)((((long)linearVelocity) * pAbs) >> 16);
		int aa = ((linearVelocity ^ alpha) & 0x8000000) != 0 ? -(int)((((long)-linearVelocity) * alpha) >> 16) : (int)((((long)linearVelocity) * alpha) >> 16);
		int al = ((negLimit ^ alpha) & 0x8000000) != 0 ? -(int)((((long)-negLimit) * alpha) >> 16) : (int)((((long)negLimit) * alpha) >> 16);

		if(p < 0) al = -al;

		int beta = ((al ^ halfValue) & 0x8000000) != 0 ? -(int)((((long)-al) * halfValue) >> 16) : (int)((((long)al) * halfValue) >> 16);

		int betaOver2 = linearVelocity >> 1;

		// Adds to pp half of al, limited to ±linearVelocity/2, so at speed 4.0 the addition stays
		// within ±2.0.
		beta = pp + (beta < -betaOver2 ? -betaOver2 : beta > betaOver2 ? betaOver2 : beta);

		tmpOffset[0] = ((c[0] ^ beta) & 0x8000000) != 0 ? -(int)((((long)-c[0]) * beta) >> 16) : (int)((((long)c[0]) * beta) >> 16);
		tmpOffset[1] = ((c[1] ^ beta) & 0x8000000) != 0 ? -(int)((((long)-c[1]) * beta) >> 16) : (int)((((long)c[1]) * beta) >> 16);

		if(p < 0)
		{
			tmpOffset[0] = -tmpOffset[0];
			tmpOffset[1] = -tmpOffset[1];
		}

		tmpNormal[0] = ((tmpNormal[0] ^ aa) & 0x8000000) != 0 ? -(int)((((long)-tmpNormal[0]) * aa) >> 16) : (int)((((long)tmpNormal[0]) * aa) >> 16);
		tmpNormal[1] = ((tmpNormal[1] ^ aa) & 0x8000000) != 0 ? -(int)((((long)-tmpNormal[1]) * aa) >> 16) : (int)((((long)tmpNormal[1]) * aa) >> 16);
		
		b[0] = tmpNormal[0] + tmpOffset[0];
		b[1] = tmpNormal[1] + tmpOffset[1];

		// distance is the length of (aa, beta). remaining is a² minus 5·|speed²/2 - distance²/2|
		// over scaleQ², and exitSpeed is the root of |remaining| with the sign of -a.
		int distance = FixedMath.sqrt((int)((((long)aa) * aa) >> 16) + (int)((((long)beta) * beta) >> 16));

		int energyLoss = FixedMath2.square(linearVelocity) - FixedMath2.square(distance);
		int remaining = (int)((((long)negLimit) * negLimit) >> 16) - (int)((((long)(5 * (energyLoss < 0 ? -energyLoss : energyLoss))) * invSpeedSquared) >> 16);

		int negative = negLimit < 0 ? 1 : 0;
		int exitSpeed = FixedMath.sqrt(remaining < 0 ? -remaining : remaining);

		if(negative != 0)
		{
			exitSpeed = -exitSpeed;
		}

		// ratio is the across speed over the incoming speed, negated when p < 0; spin adds
		// pp·ratio to exitSpeed.
		int ratio = (int)((((long)aa) << 16) / linearVelocity);

		if(p < 0)
		{
			ratio = -ratio;
		}

		int spin = ((pp ^ ratio) & 0x8000000) != 0 ? -(int)((((long)-pp) * ratio) >> 16) : (int)((((long)pp) * ratio) >> 16);
		spin = exitSpeed + (((spin ^ unitOne) & 0x8000000) != 0 ? -(int)((((long)-spin) * unitOne) >> 16) : (int)((((long)spin) * unitOne) >> 16));

		// Only b's direction survives, and it leaves at 0.75 of the incoming speed, so 4.0 becomes
		// 3.0.
		int restitution = ((linearVelocity ^ frictionA) & 0x8000000) != 0 ? -(int)((((long)-linearVelocity) * frictionA) >> 16) : (int)((((long)linearVelocity) * frictionA) >> 16);

		Vector2.normalize(b, b);
		
		b[0] = ((b[0] ^ restitution) & 0x8000000) != 0 ? -(int)((((long)-b[0]) * restitution) >> 16) : (int)((((long)b[0]) * restitution) >> 16);
		b[1] = ((b[1] ^ restitution) & 0x8000000) != 0 ? -(int)((((long)-b[1]) * restitution) >> 16) : (int)((((long)b[1]) * restitution) >> 16);

		return -spin;
	}

	public static final void applyImpulse(int[] a, int[] b, final int[] c, final int[] d, final int e)
	{
		int[] fnomal = tmpDelta;
		fnomal[0] = d[0] - c[0];
		fnomal[1] = d[1] - c[1];

		int p, lp, k;

		Vector2.normalize(fnomal, fnomal);
		p = Vector2.normalize3(tmpImpulse, a);

		// k is the three-component dot product of a's direction with the unit vector from c to d.
		// k <= 0 means a does not point toward d, and nothing changes.
		k = ((tmpImpulse[0] ^ fnomal[0]) & 0x8000000) != 0 ? -(int)((((long)-tmpImpulse[0]) * fnomal[0]) >> 16) : (int)((((long)tmpImpulse[0]) * fnomal[0]) >> 16);
		lp = ((tmpImpulse[1] ^ fnomal[1]) & 0x8000000) != 0 ? -(int)((((long)-tmpImpulse[1]) * fnomal[1]) >> 16) : (int)((((long)tmpImpulse[1]) * fnomal[1]) >> 16);
		k += lp;
		lp = ((tmpImpulse[2] ^ fnomal[2]) & 0x8000000) != 0 ? -(int)((((long)-tmpImpulse[2]) * fnomal[2]) >> 16) : (int)((((long)tmpImpulse[2]) * fnomal[2]) >> 16);
		k += lp;

		if(k <= 0) return;

		// k·p is a's component along that vector, moved from a into b. With a = (2.0, 0, 0), c at
		// the origin and d at (1.0, 0), all of (2.0, 0) moves into b.
		k = ((k ^ p) & 0x8000000) != 0 ? -(int)((((long)-k) * p) >> 16) : (int)((((long)k) * p) >> 16);

		fnomal[0] = ((fnomal[0] ^ k) & 0x8000000) != 0 ? -(int)((((long)-fnomal[0]) * k) >> 16) : (int)((((long)fnomal[0]) * k) >> 16);
		fnomal[1] = ((fnomal[1] ^ k) & 0x8000000) != 0 ? -(int)((((long)-fnomal[1]) * k) >> 16) : (int)((((long)fnomal[1]) * k) >> 16);

		b[0] += fnomal[0];
		b[1] += fnomal[1];

		a[0] -= fnomal[0];
		a[1] -= fnomal[1];
	}
}
