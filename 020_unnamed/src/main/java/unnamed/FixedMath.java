/*
 * Fixed-point helpers on 16.16 ints, where 65536 is 1.0, plus bit-scanning utilities. loadTables
 * must run before interpolate or lookupCurve, because both read the static arrays it fills from
 * the math.bin resource. Both lookups blend two neighbouring table entries the same way.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FixedMath
{
	/*** SIN AND CURVEMATH TABLES ***/
	
	public static int[] curveTable = null;
	public static int[] sinTable = null;
	/**
	 * parseFixed yields 5592405 here, about 85.333, so lookupCurve maps inputs below 49152 onto
	 * curveTable indexes 0 to 64.
	 */
	private static final int ratio = parseFixed("85.33333");
	
	
	/*** PUBLIC FUNCTIONS ***/
	
	public static final void loadTables()
	{
		int i;
		short len;
		short len1;
		short len2;
		
		InputStream is = Application.instance.getClass().getResourceAsStream("/math.bin");
		DataInputStream dis = new DataInputStream(is);
		try 
		{
			// The resource holds a short count and that many ints for sinTable, then two short
			// counts whose sum sizes curveTable.
			sinTable = new int[len = dis.readShort()];
			
			for (i = 0; i < len; i++)
				sinTable[i] = dis.readInt();
			
			len1 = dis.readShort();
			len2 = dis.readShort();
			
			curveTable = new int[len1 + len2];
			
			for (i = 0; i < len1 + len2; i++)
				curveTable[i] = dis.readInt();
		} 
		catch (IOException e)
		{
			// A read failure returns without an error to the caller, and arrays assigned before it
			// stay as they are.
			return;
		}
		finally
		{
			try { dis.close(); } catch (IOException e) {}
		}
	}
	
	// linear interpolation between two sinTable entries (16.16 fixed point index)
	public static final int interpolate(int trig)
	{
		// The integer part, wrapped to 0..255, picks sinTable[whole], and the fraction weights it
		// against sinTable[whole+1], so entries are read up to index 256.
		int whole = (trig >> 16) & 255;
		int frac = (trig) & 65535;
		
		// At frac 16384 (0.25) the result is 0.75 of the lower entry plus 0.25 of the upper, each
		// product shifted back by 16.
		int mfrac = ((FixedMath.sinTable[whole] ^ (65536 - frac)) & 0x8000000) != 0
				? -(int)(((long)(-FixedMath.sinTable[whole]) * (65536 - frac)) >> 16)
				: (int)(((long)FixedMath.sinTable[whole] * (65536 - frac)) >> 16);
		mfrac += ((FixedMath.sinTable[whole + 1] ^ frac) & 0x8000000) != 0
				? -(int)(((long)(-FixedMath.sinTable[whole + 1]) * frac) >> 16)
				: (int)(((long)FixedMath.sinTable[whole + 1] * frac) >> 16);
		
		return mfrac;
	}

	// interpolated curveTable lookup, odd-symmetric around zero
	public static final int lookupCurve(int x)
	{
		int flag = 0;
		
		int sign = 0;
		
		int ret = 0;
		
		if (x < 0)
		{
			sign = 1;
			x = -x;
		}
		
		// Below 49152 the input is scaled by ratio: 32768 becomes 2796202, which is index 42 with
		// fraction 43690.
		if (x < 49152)
		{
			x = (int)(((long)x * ratio) >> 16);
		}
		else
		{
			// From 49152 up each unit becomes 768, capped at 12582912, and flag 65 moves the
			// lookup into the second segment: 57344 gives 6291456, index 96, entry 161.
			x = (int)Math.min((long)(x - 49152) * 768, 12582912L);
			flag = 65;
		}
		
		// Inputs of 65536 and above reach the cap and return 4194304 (64.0) without a lookup.
		if (x >= 12582912)
		{
			ret = 4194304;
		
		}
		else
		{
			int whole = (x >= 0) ? (x >> 16) : -((-x) >> 16);
			int frac = (x) & 65535;
			
			int mfrac = ((FixedMath.curveTable[flag + whole] ^ (65536 - frac)) & 0x8000000) != 0
					? -(int)(((long)(-FixedMath.curveTable[flag + whole]) * (65536 - frac)) >> 16)
					: (int)(((long)FixedMath.curveTable[flag + whole] * (65536 - frac)) >> 16);
			mfrac += ((FixedMath.curveTable[flag + whole + 1] ^ frac) & 0x8000000) != 0
					? -(int)(((long)(-FixedMath.curveTable[flag + whole + 1]) * frac) >> 16)
					: (int)(((long)FixedMath.curveTable[flag + whole + 1] * frac) >> 16);
			
			ret = mfrac;
		}
		
		return sign != 0 ? -ret : ret;
	}
	
	// square root of a 16.16 fixed point value, bit by bit
	public static final int sqrt(int x)
	{
		int num = x;
		int result = 0;
		// Candidates run from bit down to 1, and tmp is (result+bit)^2 - result^2 in 16.16, so a
		// bit is kept when tmp fits the remainder num. For 262144 (4.0), 262144 is rejected,
		// 131072 leaves num 0, and the result is 131072 (2.0).
		int bit = (num > 65536) ? x : 65536;
		
		do
		{
			long tmp = ((long)bit * (result + bit + result)) >> 16;
			
			if (tmp <= num)
			{
				num -= tmp;
				result += bit;
			}
		} while ((bit >>= 1) != 0);
		
		return result;
	}
	
	// parses a decimal string into 16.16 fixed point
	public static final int parseFixed(String string)
	{
		int i;
		
		long ret = 0;
		int a = 0;
		
		boolean isNegative = false;
		
		// Every '-' anywhere makes the value negative, and characters other than digits, '.' and
		// '-' are skipped.
		for (i = 0; i < string.length(); i++)
		{
			char c = string.charAt(i);
			
			if (c == '.')
			{
				a = 1;
			}
			else if (c == '-')
			{
				isNegative = true;
			}
			else if (c >= '0' && c <= '9')
			{
				ret *= 10;
				a *= 10;
				ret += (c - '0');
			}
		}
		
		if (isNegative)
			ret = -ret;
		
		// a is 1 at the point and gains a factor of 10 per later digit, staying 0 without a point.
		// "85.33333" gives (8533333<<16)/100000 = 5592405, while "3" and "3." give 196608.
		if (a > 1)
			return (int)(((long)(int)ret << 16) / a);
		else if ((int)ret < 0)
			return -((-(int)ret) << 16);
		else
			return ((int)ret) << 16;
	}
	

	/*
	 * Find next set bit, after specified index
	 * Example: findNextSetBit(0x00020000, 15) = 17
	 * Returns -1 if none found
	 */
	public static final int findNextSetBit(int b, int i)
	{
		if (b == 0 || i == 31)
			return -1;
		
		int shft = ++i;
		
		// Empty nibbles are skipped whole, and only the starting nibble is scanned from
		// mid-nibble, at (i+1)&3.
		for (int ndx = shft >> 2; ndx < 8; ndx++)
		{
			if ((b & (0xf << (ndx << 2))) != 0)
			{
				int s = ndx == (shft >> 2) ? (shft & 3) : 0;
				
				for (int bit = s; bit < 4; bit++)
				{
					if ((b & (1 << (bit + (ndx << 2)))) != 0)
						return bit + (ndx << 2);
				}
			}
		}
		
		return -1;
	}
	
	/*
	 * Find previous set bit, before specified index (-1 searches from bit 31)
	 * Returns -1 if none found
	 */
	public static final int findPrevSetBit(int b, int i)
	{
		if (b == 0 || i == 0)
			return -1;
		
		// The search includes i-1, so findPrevSetBit(0x00020000, 20) checks 19 and 18, then
		// returns 17.
		if (i == -1)
			i = 31;
		else
			i--;
		
		int shft = i;
		
		for (int ndx = shft >> 2; ndx >= 0; ndx--)
		{
			if ((b & (0xf << (ndx << 2))) != 0)
			{
				int s = ndx == (shft >> 2) ? (shft & 3) : 3;
				
				for (int bit = s; bit >= 0; bit--)
				{
					if ((b & (1 << (bit + (ndx << 2)))) != 0)
						return bit + (ndx << 2);
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Calculate number of set bits
	 * Example: bitCount(0x0001F000) = 5
	 */
	public static final int bitCount(int i)
	{
		// Counts are formed per 2-bit pair, then per nibble, then per byte, and the multiply sums
		// the four byte counts into the top byte that >> 24 extracts.
		i = i - ((i >> 1) & 0x55555555);
		i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
		return (((i + (i >> 4)) & 0xF0F0F0F) * 0x1010101) >> 24;
	} 
}
