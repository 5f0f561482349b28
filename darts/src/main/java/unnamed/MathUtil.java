/*
 * Fixed-point helpers in 16.16 format: multiply, divide, parsing, square root and table-driven
 * wave and arcsine lookups. init must load both tables from /math.bin before cos, ease or asin are
 * called; the other methods need no state. Lookups blend linearly between adjacent table entries,
 * weighting them by the low 16 bits.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MathUtil
{
	public static int[] coarseTable = null;
	public static int[] fineTable = null;
	/**
	 * parseFixed gives 8533333 over 100000, which divide turns into 5592405, about 85.333 in
	 * 16.16; it is computed at class load and needs no tables.
	 */
	private static final int perRadianFactor = parseFixed("85.33333");

	/**
	 * Reads big-endian data: a short count and that many ints for coarseTable, then two short
	 * counts whose sum sizes fineTable. An IOException partway leaves the remaining entries zero,
	 * or a table null if it came before that table's allocation.
	 */
	public static final void init()
	{
		InputStream stream = Application.instance.getClass().getResourceAsStream("/math.bin");
		DataInputStream din = new DataInputStream(stream);

		try
		{
			int coarseSize = din.readShort();
			coarseTable = new int[coarseSize];
			for (int i = 0; i < coarseSize; i++)
				coarseTable[i] = din.readInt();

			int normalSize = din.readShort();
			int extraSize = din.readShort();
			fineTable = new int[normalSize + extraSize];
			for (int i = 0; i < normalSize + extraSize; i++)
				fineTable[i] = din.readInt();
		}
		catch (IOException er) { }
		finally
		{
			try { din.close(); } catch (IOException er) { }
		}
	}

	/**
	 * Multiplies through a long so the intermediate cannot overflow: 2.0 times 1.5 is (0x20000 *
	 * 0x18000) >> 16 = 0x30000, which is 3.0; the result is truncated to int.
	 */
	public static final int multiply(int aLHS, int aRHS)
	{
		return (int)(((long)aLHS * (long)aRHS) >> 16);
	}

	/**
	 * When the mask test on the XOR of the operands is nonzero, the product is taken on the
	 * negated left operand and negated back, so the shift in multiply rounds that magnitude down
	 * instead of rounding the signed result toward negative infinity.
	 */
	public static final int mulSigned(int aLHS, int aRHS)
	{
			 if (((aLHS ^ aRHS) & 0x8000000) != 0)
		     return -multiply(-aLHS, aRHS);
			 else
		     return  multiply( aLHS, aRHS);
	}

	/**
	 * Shifts the dividend up by 16 in a long before dividing, so 1 / 4 gives 0x4000; a zero
	 * divisor throws ArithmeticException.
	 */
	public static final int divide(int aLHS, int aRHS)
	{
		return (int)(((long)aLHS << 16) / (long)aRHS);
	}

	public static final int abs(int v)
	{
		if (v < 0)
			return -v;
		else
			return v;
	}

	public static final int min(int a, int b)
	{
		if (a < b)
			return a;
		else
			return b;
	}

	public static final int max(int a, int b)
	{
		if (a > b)
			return a;
		else
			return b;
	}

	public static final short max(short a, short b)
	{
		if (a > b)
			return a;
		else
			return b;
	}

	public static final int clamp(int v, int min, int max)
	{
		if (v < min)
			return min;
		else if (v > max)
			return max;
		else
			return v;
	}

	public static final int cos(int v)
	{
		// coarseTable (/math.bin) is a sine over 256.0 = one turn, the D11 build's sinLookup: the
		// callers' sector geometry (20 at the top, clockwise) reads it so.
		// The index is masked to 0..255, and index + 1 is read as well, so coarseTable needs up to
		// 257 entries.
		int intPart = (v >> 16) & 0xFF;
		int fracPart = v & 0xFFFF;
		// For v = 16.5 (0x108000) this gives half of entry 16 plus half of entry 17.
		int interpolated =
			mulSigned(coarseTable[intPart], 0x10000 - fracPart) +
			mulSigned(coarseTable[intPart + 1], fracPart);
		return interpolated;
	}

	public static final int asin(int v)
	{
		int sign = 0;
		if (v < 0)
		{
			v = -v;
			sign = 1;
		}
		int base = 0;
		int angle;
		// Below 0.75 the input maps to table positions 0 to 64 at about 85.33 per unit; from 0.75
		// to just under 1.0 the scale is 768 per unit from base 65, reading fineTable up to index
		// 257; 1.0 and above return 0x400000 (64.0).
		if (v < 0xC000)
		{
			angle = multiply(v, perRadianFactor);
		}
		else
		{
			angle = 0x300 * (v - 0xC000);
			base = 65;
		}
		int result;
		if (angle >= 0xC00000)
			result = 0x400000;
		else
		{
			int upper;
			if (angle < 0)
				upper = -(-angle >> 16);
			else
				upper = angle >> 16;
		    int lower = angle & 0xFFFF;
			result = mulSigned(fineTable[base + upper], 0x10000 - lower) + mulSigned(fineTable[base + upper + 1], lower);
		}
		if (sign != 0)
			result = -result;
		return result;
	}

	/**
	 * Builds the root one bit at a time from the top: adding a to v grows the square by a * (2v +
	 * a), which is taken when it fits in the remainder b. For 4.0 (0x40000) it rejects 4.0,
	 * accepts 2.0 leaving b = 0 and returns 0x20000; zero or negative input returns 0.
	 */
	public static final int sqrtFixed(int x)
	{
		int a = (x > 0x10000) ? x : 0x10000;
		int b = x;
		int v = 0;
		do
		{
			long t;
			if ((t = (a * (long)((v << 1) + a)) >> 16) <= b)
			{
				b -= t;
				v += a;
			}
		}
		while ((a >>= 1) != 0);
		return v;
	}

	/**
	 * Skips characters other than digits, '.' and '-', and a '-' anywhere negates. decimalPart
	 * becomes 1 at the point and gains a factor of 10 per later digit, so "-1.5" gives -15 over 10
	 * and divide returns -0x18000; without digits after a point the integer is shifted up by 16.
	 */
	public static final int parseFixed(String str)
	{
		long intPart = 0;
		int decimalPart = 0;
		int sign = 0;
		for (int pos = 0; pos < str.length(); pos++)
		{
			char ch;
			if ((ch = str.charAt(pos)) == '.')
			{
				decimalPart = 1;
				continue;
			}
			if (ch == '-')
			{
				sign = 1;
				continue;
			}
		    if (ch < '0' || ch > '9')
		    	continue;
		    intPart *= 10L;
		    decimalPart *= 10;
		    intPart += ch - '0';
		}
		if (sign != 0)
			intPart = -intPart;
		if (decimalPart > 1)
			return divide((int)intPart, decimalPart);
		else
		{
			if ((int)intPart < 0)
				return -(-((int)intPart) << 16);
			else
				return ((int)intPart) << 16;
		}
	}

	// 0..0x400000 (a quarter turn) eased to 0..0x10000 as 1 - cosine; cos reads a sine table, so
	// the cosine is cos a quarter turn on (as its other callers read it)
	public static final int ease(int v)
	{
		return 0x10000 - cos(v + 0x400000);
	}
}
