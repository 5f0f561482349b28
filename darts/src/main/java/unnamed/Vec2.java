/*
 * Two-component 16.16 vector helpers over int[2] arrays, built on the fixed-point multiply and
 * square root in MathUtil.
 */
package unnamed;

public final class Vec2
{
	public static final void subtract(int[] r, int[] aLHS, int[] aRHS)
	{
		r[0] = aLHS[0] - aRHS[0];
		r[1] = aLHS[1] - aRHS[1];
	}

	public static final int dot(int[] aLHS, int[] aRHS)
	{
		return MathUtil.mulSigned(aLHS[0], aRHS[0]) + MathUtil.mulSigned(aLHS[1], aRHS[1]);
	}

	public static final int lengthSquared(int[] v)
	{
		return MathUtil.multiply(v[0], v[0]) + MathUtil.multiply(v[1], v[1]);
	}

	/**
	 * Sums the squares in a long to pick a scale: tiny sums return 0, short vectors are scaled up
	 * for precision and long ones down to avoid overflow. For (3.0, 4.0) the sum is 25.0, under
	 * 32.0 (2097152), so the components become 96 and 128, the root of 25600.0 is 160.0, and
	 * shifting right by 5 gives 5.0.
	 */
	public static final int length(int[] v)
	{
		long extendedLength = (long)(((long)v[0] * (long)v[0]) >> 16) + (long)(((long)v[1] * (long)v[1]) >> 16);
		int squaredLength = (int)extendedLength;
		if (extendedLength <= 16L)
			return 0;
		else if (extendedLength < 2097152L)
		{
			// short vectors are scaled up by 32 for precision
			int[] s =
			{
				(v[0] < 0) ? -(-v[0] << 5) : (v[0] << 5),
				(v[1] < 0) ? -(-v[1] << 5) : (v[1] << 5)
			};
			squaredLength = (int)(((long)s[0] * (long)s[0]) >> 16) + (int)(((long)s[1] * (long)s[1]) >> 16);
			squaredLength = MathUtil.sqrtFixed(squaredLength);
			return (squaredLength >> 5);
		}
		else if (extendedLength > 2147483647)
		{
			// long vectors are scaled down by 256 to avoid overflow
			int[] s =
			{
				(v[0] < 0) ? -(-v[0] >> 8) : (v[0] >> 8),
				(v[1] < 0) ? -(-v[1] >> 8) : (v[1] >> 8)
			};
			squaredLength = (int)(((long)s[0] * (long)s[0]) >> 16) + (int)(((long)s[1] * (long)s[1]) >> 16);
			return MathUtil.sqrtFixed(squaredLength) << 8;
		}
		else
		{
			return MathUtil.sqrtFixed(squaredLength);
		}
	}
}
