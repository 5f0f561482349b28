/*
 * Provides 16.16 fixed-point helpers for two- and three-component int vectors, built on FixedMath:
 * subtraction, addition, scaled addition, dot products, distances between points, and
 * normalization. Every output component depends only on input components of the same index, or on
 * a sum computed first, so the output array may be one of the inputs. The normalize methods and
 * magnitude2 pick one of three scalings by squared length, so the square root keeps precision
 * without overflowing an int.
 */
package unnamed;

public final class VectorMath
{
	public static final void subtract3(int[] result, int[] left, int[] right)
	{
		result[0] = left[0] - right[0];
		result[1] = left[1] - right[1];
		result[2] = left[2] - right[2];
	}
	
	public static final void subtract2(int[] result, int[] left, int[] right)
	{
		result[0] = left[0] - right[0];
		result[1] = left[1] - right[1];
	}
	
	/**
	 * Each component becomes left plus right multiplied by scaleFactor. For example, left 1.0,
	 * right 2.0 and scale 0x8000 give 2.0.
	 */
	public static final void addScaled3(int[] result, int[] left, int[] right, int scaleFactor)
	{
		result[0] = left[0] + FixedMath.multiplySigned(right[0], scaleFactor);
		result[1] = left[1] + FixedMath.multiplySigned(right[1], scaleFactor);
		result[2] = left[2] + FixedMath.multiplySigned(right[2], scaleFactor);
	}
	
	public static final void add2(int[] result, int[] left, int[] right)
	{
		result[0] = left[0] + right[0];
		result[1] = left[1] + right[1];
	}
	
	public static final void addScaled2(int[] result, int[] left, int[] right, int scaleFactor)
	{
		result[0] = left[0] + FixedMath.multiplySigned(right[0], scaleFactor);
		result[1] = left[1] + FixedMath.multiplySigned(right[1], scaleFactor);
	}
	
	public static final void scale2(int[] a, int[] b, int c)
	{
		a[0] = FixedMath.multiplySigned(b[0], c);
		a[1] = FixedMath.multiplySigned(b[1], c);
	}
	
	/**
	 * Each product goes through multiplySigned, so it truncates toward zero before the products
	 * are summed.
	 */
	public static final int dot3(int[] a, int[] b)
	{
		return FixedMath.multiplySigned(a[0], b[0]) + FixedMath.multiplySigned(a[1], b[1]) + FixedMath.multiplySigned(a[2], b[2]);
	}
	
	public static final int dot2(int[] a, int[] b)
	{
		return FixedMath.multiplySigned(a[0], b[0]) + FixedMath.multiplySigned(a[1], b[1]);
	}
	
	/**
	 * Returns the distance between points a and b, not the length of a single vector.
	 */
	public static final int length3(int[] a, int[] b)
	{
		return FixedMath.sqrt(lengthSquared3(a, b));
	}
	
	public static final int length2(int[] a, int[] b)
	{
		return FixedMath.sqrt(lengthSquared2(a, b));
	}
	
	/**
	 * Squares are never negative, so plain multiply gives the same result as multiplySigned here.
	 */
	public static final int lengthSquared3(int[] a, int[] b)
	{
		return FixedMath.multiply(a[0] - b[0], a[0] - b[0]) + FixedMath.multiply(a[1] - b[1], a[1] - b[1]) + FixedMath.multiply(a[2] - b[2], a[2] - b[2]);
	}
	
	public static final int lengthSquared2(int[] a, int[] b)
	{
		return FixedMath.multiply(a[0] - b[0], a[0] - b[0]) + FixedMath.multiply(a[1] - b[1], a[1] - b[1]);
	}
	
	// Small vectors are scaled up and large ones down before the square root to keep precision and range
	public static final int normalize3(int[] a, int[] b)
	{
		// The squared length is summed as a long so it can exceed the int range. A sum of 16 raw
		// units (about 0.00024) or less counts as zero and yields a zero vector and length 0.
		long sum = (((long) b[0] * (long) b[0]) >> 16) + (((long) b[1] * (long) b[1]) >> 16) + (((long) b[2] * (long) b[2]) >> 16);
		int i = (int) sum;
		int j;
		int ai[];
		int k;
		
		if (sum <= 16L)
		{
			j = 0;
			a[j++] = 0;
			a[j++] = 0;
			a[j] = 0;
			
			return 0;
		}
		
		// Below 2097152 raw (32.0), the components are multiplied by 32. The square sum then grows
		// 1024-fold and stays below 2^31, so sqrt keeps more fraction bits.
		if (sum < 2097152L)
		{
			ai = new int[]
			{
				b[0] < 0 ? -((-b[0]) << 5) : b[0] << 5,
					b[1] < 0 ? -((-b[1]) << 5) : b[1] << 5,
						b[2] < 0 ? -((-b[2]) << 5) : b[2] << 5
			};
			
			k = FixedMath.sqrt((int) ((((long) ai[0] * (long) ai[0]) >> 16) +
					(((long) ai[1] * (long) ai[1]) >> 16) +
						(((long) ai[2] * (long) ai[2]) >> 16)));
			
			// Computes one reciprocal and then three multiplies instead of three divides. Dividing
			// the scaled components by their own scaled length gives the same unit vector.
			int l = FixedMath.divide(65536, k);
			
			a[0] = FixedMath.multiplySigned(ai[0], l);
			a[1] = FixedMath.multiplySigned(ai[1], l);
			a[2] = FixedMath.multiplySigned(ai[2], l);
			
			// For b = (3.0, 4.0, 0) the sum is 25.0, which takes this branch: k is 160.0, a
			// becomes about (0.6, 0.8, 0), and 160.0 >> 5 returns 5.0.
			return k >> 5;
		}
		
		// Above the int range, the components are divided by 256, truncating the magnitude toward
		// zero. The square sum then shrinks 65536-fold and fits an int, and the length is shifted
		// back up by 8.
		if (sum > 0x7fffffffL)
		{
			ai = new int[]
			{
				b[0] < 0 ? -((-b[0]) >> 8) : b[0] >> 8,
					b[1] < 0 ? -((-b[1]) >> 8) : b[1] >> 8,
						b[2] < 0 ? -((-b[2]) >> 8) : b[2] >> 8
			};
			
			k = FixedMath.sqrt((int) ((((long) ai[0] * (long) ai[0]) >> 16) +
					(((long) ai[1] * (long) ai[1]) >> 16) +
						(((long) ai[2] * (long) ai[2]) >> 16)));
			
			int i1 = FixedMath.divide(0x10000, k);
			
			a[0] = FixedMath.multiplySigned(ai[0], i1);
			a[1] = FixedMath.multiplySigned(ai[1], i1);
			a[2] = FixedMath.multiplySigned(ai[2], i1);
			
			return k << 8;
		}
		
		// In the middle range the sum already fits an int, so no scaling is applied.
		k = FixedMath.sqrt(i);
		
		int j1 = FixedMath.divide(65536, k);
		
		a[0] = FixedMath.multiplySigned(b[0], j1);
		a[1] = FixedMath.multiplySigned(b[1], j1);
		a[2] = FixedMath.multiplySigned(b[2], j1);
		
		return k;
	}
	
	/**
	 * Returns the length of a two-component vector, using the same thresholds and shifts as
	 * normalize3 but writing no direction.
	 */
	public static final int magnitude2(int[] b)
	{
		long sum = (((long) b[0] * (long) b[0]) >> 16) + (((long) b[1] * (long) b[1]) >> 16);
		int i = (int) sum;
		
		if (sum <= 16L)
			return 0;
		
		if (sum < 2097152L)
		{
			int[] ai = new int[]
			{
				b[0] < 0 ? -((-b[0]) << 5) : b[0] << 5,
					b[1] < 0 ? -((-b[1]) << 5) : b[1] << 5
			};
			
			return FixedMath.sqrt((int) ((((long) ai[0] * (long) ai[0]) >> 16) + (((long) ai[1] * (long) ai[1]) >> 16))) >> 5;
		}
		
		if (sum > 0x7fffffffL)
		{
			int[] ai = new int[]
			{
				b[0] < 0 ? -((-b[0]) >> 8) : b[0] >> 8,
					b[1] < 0 ? -((-b[1]) >> 8) : b[1] >> 8
			};
			
			return FixedMath.sqrt((int) ((((long) ai[0] * (long) ai[0]) >> 16) + (((long) ai[1] * (long) ai[1]) >> 16))) << 8;
		}
		else
			return FixedMath.sqrt(i);
	}
	
	/**
	 * Two-component form of normalize3: a receives the unit vector of b, and the length of b is
	 * returned, using the same thresholds and shifts.
	 */
	public static final int normalize2(int[] a, int[] b)
	{
		long sum = (((long) b[0] * (long) b[0]) >> 16) + (((long) b[1] * (long) b[1]) >> 16);
		int i = (int) sum;
		int ai[];
		int j;
		
		if (sum <= 16L)
		{
			a[0] = 0;
			a[1] = 0;
			
			return 0;
		}
		
		if (sum < 2097152L)
		{
			ai = new int[]
			{
				b[0] < 0 ? -((-b[0]) << 5) : b[0] << 5,
					b[1] < 0 ? -((-b[1]) << 5) : b[1] << 5
			};
			
			j = FixedMath.sqrt((int) ((((long) ai[0] * (long) ai[0]) >> 16) + (((long) ai[1] * (long) ai[1]) >> 16)));
			
			int k = FixedMath.divide(65536, j);
			
			a[0] = FixedMath.multiplySigned(ai[0], k);
			a[1] = FixedMath.multiplySigned(ai[1], k);
			
			return j >> 5;
		}
		
		if (sum > 0x7fffffffL)
		{
			ai = new int[]
			{
				b[0] < 0 ? -((-b[0]) >> 8) : b[0] >> 8,
					b[1] < 0 ? -((-b[1]) >> 8) : b[1] >> 8
			};
			
			j = FixedMath.sqrt((int) ((((long) ai[0] * (long) ai[0]) >> 16) + (((long) ai[1] * (long) ai[1]) >> 16)));
			
			int l = FixedMath.divide(0x10000, j);
			
			a[0] = FixedMath.multiplySigned(ai[0], l);
			a[1] = FixedMath.multiplySigned(ai[1], l);
			
			return j << 8;
		}
		
		j = FixedMath.sqrt(i);
		
		int i1 = FixedMath.divide(65536, j);
		
		a[0] = FixedMath.multiplySigned(b[0], i1);
		a[1] = FixedMath.multiplySigned(b[1], i1);
		
		return j;
	}
}
