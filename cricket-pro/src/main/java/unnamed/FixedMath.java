/*
 * Provides 16.16 fixed-point arithmetic, where 0x10000 is 1.0, along with a lookup table read from
 * the /math.bin resource that sin interpolates between. loadTables must run before sin is called.
 * multiplySigned, sqrt and divide carry the vector code, and formatFixed, formatFixedPrecision and
 * parse convert between this format and decimal text.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;

public final class FixedMath
{
	public static int[] lookupTable = null;
	public static int[] interpolationTable = null;

	public static final void loadTables()
	{
		DataInputStream stream = new DataInputStream(Application.instance.getClass().getResourceAsStream("/math.bin"));
		
		try
		{
			// The stream holds a short count and that many ints for lookupTable, then two short
			// counts whose combined number of ints fills interpolationTable.
			int size = stream.readShort();
			
			lookupTable = new int[ size ];
			
			for (int i = 0; i < size; i++)
				lookupTable[i] = stream.readInt();
			
			int size1 = stream.readShort();
			int size2 = stream.readShort();
			
			interpolationTable = new int[ size1 + size2 ];
			
			for (int i = 0; i < size1 + size2; i++)
				interpolationTable[i] = stream.readInt();
		}
		catch (IOException e)
		{
			return;
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	public static final int multiply(int a, int b)
	{
		return (int) (((long) a * (long) b) >> 16);
	}
	
	// Bit 27 stands in for the sign here, which matches it for values within +/-2048.0
	public static final int multiplySigned(int a, int b)
	{
		// When the signs differ, a is negated first, so the shift truncates the magnitude toward
		// zero. Raw -1 times 1.0 gives 0 here, where multiply alone gives -1.
		if (((a ^ b) & 0x8000000) != 0)
			return -multiply(-a, b);
		else
			return multiply(a, b);
	}
	
	public static final int divide(int a, int b)
	{
		return (int) (((long) a << 16) / (long) b);
	}
	
	public static final int abs(int a)
	{
		return a < 0 ? -a : a;
	}
	
	public static final int min(int a, int b)
	{
		return a < b ? a : b;
	}
	
	public static final int max(int a, int b)
	{
		return a > b ? a : b;
	}
	
	public static final short maxShort(short a, short b)
	{
		return a > b ? a : b;
	}
	
	public static final int clamp(int a, int b, int c)
	{
		if (a < b)
			return b;
		else if (a > c)
			return c;
		else
			return a;
	}
	
	// The integer part selects a table entry, the fraction interpolates towards the next one
	public static final int sin(int b)
	{
		// Bits 16 to 23 pick the entry, and entry a+1 is read as well. For example, b=0x28000
		// gives a=2 and c=0x8000, which averages entries 2 and 3.
		int a = (b >> 16) & 0xFF;
		int c = b & 0xFFFF;
		
		return multiplySigned(lookupTable[a], 0x10000 - c) + multiplySigned(lookupTable[a + 1], c);
	}
	
	// Square root of a 16.16 fixed-point value, built up one step per halving
	public static final int sqrt(int a)
	{
		int i = a > 0x10000 ? a : 0x10000;
		int remainder = a;
		
		a = 0;
		
		long l;
		
		do
		{
			// Step i is accepted while (2*result+i)*i still fits in the remainder. For 4.0 the 4.0
			// step is rejected and the 2.0 step is accepted, which leaves remainder 0. Zero or
			// negative input returns 0.
			if ((l = ((long) i * (long) (a + a + i)) >> 16) <= (long) remainder)
			{
				remainder = (int) ((long) remainder - l);
				a += i;
			}
			
			i >>= 1;
		}
		while (i != 0);
		
		return a;
	}
	
	// Formats a 16.16 fixed-point value with five decimals
	public static final String formatFixed(int i)
	{
		boolean flag = false;
		
		if (i < 0)
		{
			i = -i;
			flag = true;
		}
		
		long l = ((long) (i & 0xFFFF) * 100000L) / 65536L;
		String s = "";
		
		// Pads the fraction to five digits, so 0x10001 gives l=1 and prints 1.00001.
		if (l < 10L)
			s = "0000";
		else if (l < 100L)
			s = "000";
		else if (l < 1000L)
			s = "00";
		else if (l < 10000L)
			s = "0";
		
		return (flag ? "-" : "") + (i >> 16) + "." + s + l;
	}
	
	public static final String formatFixedPrecision(int i, int j)
	{
		String s = formatFixed(i);
		int k = s.indexOf(".");
		
		// Cuts after j decimals without rounding, and j=0 also drops the point. With j=2, 1.50000
		// becomes 1.50; with j=0 it becomes 1.
		if (j == 0)
			k--;
		
		k = min(k + j + 1, s.length());
		
		return s.substring(0, k);
	}
	
	// Parses a decimal string into 16.16 fixed point
	public static final int parse(String s)
	{
		long l = 0L;
		boolean flag = false;
		// Stays 0 until a '.' sets it to 1, then gains a factor of 10 for each later digit. So 2.5
		// gives l=25 and divisor 10, and divide returns 0x28000. Other characters are skipped, and
		// a '-' anywhere negates the result.
		int divisor = 0;
		
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			
			if (c == '.')
				divisor = 1;
			else if (c == '-')
				flag = true;
			else if (c >= 48 && c <= 57)
			{
				l *= 10L;
				divisor *= 10;
				l += c - 48;
			}
		}
		
		if (flag)
			l = -l;
		
		if (divisor > 1)
			return divide((int) l, divisor);
		
		if (((int) l) < 0)
			return -((-((int) l)) << 16);
		else
			return ((int) l) << 16;
	}
}
