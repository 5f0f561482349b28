/*
 * Represents signed decimals with three fractional digits, packed into one long in sign-magnitude
 * form: a sign flag, a 20-bit integer part and a 10-bit count of thousandths. Values are created
 * by fromLong or fromString. multiply and divide unpack both operands into whole thousandths with
 * toMilli, do integer arithmetic on the magnitudes, repack the result with fromMilli and set the
 * sign flag separately. fromMilli masks to 30 bits, so a magnitude whose integer part needs more
 * than 20 bits loses its high bits.
 */
package com.dorbeno.j2me.engine;

public final class FixedDecimal
{

	// constants
	static final FixedDecimal ZERO = fromLong(0);

	static
	{
		fromLong(1);
		fromString("0.500");
		fromString("1.500");
		fromLong(-1);
	}

	// bits 0-9: decimal part (thousandths)
	// bits 10-29: integer part
	// bit 30: sign bit
	private long bits;



	public FixedDecimal()
	{
		this.bits = 0;
	}

	/**
	 * Stores the magnitude shifted left by 10, which leaves the thousandths field at zero, and
	 * sets bit 30 for negative input; for example, -3 becomes (3 << 10) with the sign bit set.
	 */
	private FixedDecimal( long n )
	{
		boolean negative = false;

		if( n < 0 )
		{
			negative = true;
			this.bits = ( -n ) << 10;
			this.bits |= ( ( negative ? 1 : 0 ) << 30); 
		}
		else
		{
			this.bits = ( n ) << 10;
			this.bits |= ( ( negative ? 1 : 0 ) << 30); 
		}


	}

	/**
	 * Parses an optional leading minus, then integer digits, then up to three fractional digits;
	 * digits after the third are ignored, and any other character throws NumberFormatException.
	 */
	private FixedDecimal( String n ) {
		boolean negative = false;
		String intpart = "";
		String deciPart = "";
		char bChar;
		int i=0;

		if( ( bChar = n.charAt( i ) ) == '-' ) 
		{
			negative = true;
			i++;
		}

		// Leading zeros collapse because a digit replaces the string while it still equals "0", so
		// "007" parses as 7.
		intpart = "0";
		for( ; i<n.length(); i++) {
			bChar = n.charAt( i );
			if( bChar == '.' ) 
			{
				i++;
				break;
			}

			if( bChar == '0' || bChar == '1' || bChar == '2' || bChar == '3' ||
					bChar == '4' || bChar == '5' || bChar == '6' || bChar == '7' || 
					bChar == '8' || bChar == '9' ) 
			{
				if( intpart.equals( "0" ) )
					intpart = String.valueOf( bChar );
				else
					intpart = intpart + bChar;
			}
			else 		
				throw new NumberFormatException();
		}


		int cnt = 0;
		deciPart = "0";
		int g;
		for( g = i; g<n.length();g++) 
		{
			bChar = n.charAt( g );
			if( bChar == '0' || bChar == '1' || bChar == '2' || bChar == '3' ||
					bChar == '4' || bChar == '5' || bChar == '6' || bChar == '7' || 
					bChar == '8' || bChar == '9' ) 
			{
				if( deciPart.equals( "0" ) )
					deciPart = String.valueOf( bChar );
				else
					deciPart = deciPart + bChar;
			}
			else
				throw new NumberFormatException();

			cnt++;
			if( cnt == 3 ) break;

		}
		// Padding to exactly three digits makes "0.5" read as 500 thousandths rather than 5;
		// "0.05" collects "5" and pads it to "50".
		for( g = cnt; g<3; g++ ) // add zeros to the decimal part until 
		{  // cnt == 3
			deciPart = deciPart + 0;
		}

		this.bits = ( Long.parseLong( intpart )) << 10;
		// The 10-bit mask holds the thousandths, which the parse limits to at most 999.
		this.bits |= ( Long.parseLong( deciPart ) ) & ( ( 1 << 10 ) -1 );
		this.bits |= ( ( ( ( negative ? 1 : 0 ) << 30) ) & ( Integer.MAX_VALUE ) );
	}

	public static FixedDecimal fromLong(long n) {
		FixedDecimal result;

		result = new FixedDecimal( n );
		return result;	
	}

	public static FixedDecimal fromString(String n) {
		FixedDecimal result;

		result = new FixedDecimal( n );
		return result;	
	}

	public final int intPart() {
		// Takes the 20-bit integer field and applies the sign while dropping the thousandths, so
		// -2.750 gives -2.
		int result = ((int)this.bits) >> 10 & ( ( 1 << 20 ) - 1 ); 

		if( isNegative( this ) )
			result = -result;

		return result;
	}

	public final String toString() {
		String negative = "";

		if( isNegative( this ) )
			negative = "-";

		String result = negative + String.valueOf( this.bits >> 10 & ( ( 1L << 20 ) - 1 ) ) + ".";

		// Pads the thousandths to three digits before trimming; for example, 5 becomes "005".
		if( ( this.bits & ( ( 1 << 10) - 1 ) ) < 10  )
			result += "00" + String.valueOf( this.bits & ( ( 1 << 10) - 1 ) );
		else if( ( this.bits & ( ( 1 << 10) - 1 ) ) < 100  )
			result += "0" + String.valueOf( this.bits & ( ( 1 << 10) - 1 ) );
		else
			result += String.valueOf( this.bits & ( ( 1 << 10) - 1 ) );

		// Dropping the last two characters leaves one fractional digit and truncates the rest:
		// 2.750 prints as "2.7" and 0.050 as "0.0".
		String ret = result.substring(0, result.length()-2 );
		return ret;
	}

	public static FixedDecimal multiply(FixedDecimal x, FixedDecimal y) 
	{
		FixedDecimal result;
		// Multiplies magnitudes in thousandths without sign bits, then divides by 1000, e.g.
		// 1500*500 / 1000 = 750.
		long temp = fromMilli( toMilli( x.bits ) * toMilli( y.bits ) / 1000 );

		boolean xArgNeg = isNegative( x );
		boolean yArgNeg = isNegative( y );

		// The sign is set when exactly one operand is negative; a zero magnitude stays unsigned,
		// so no negative zero is produced.
		if( ( xArgNeg && !yArgNeg ) || ( !xArgNeg && yArgNeg ) )
		{
			if( temp != 0 )
				temp |= ( 1L << 30);
		}

		result = new FixedDecimal();
		result.bits = temp;

		return result;
	}

	public static FixedDecimal divide(FixedDecimal x, FixedDecimal y) 
	{
		FixedDecimal result;
		// A divisor whose bits are all zero is replaced by 0.001, so the call returns x times 1000
		// instead of throwing; for example, 2 / 0 gives 2000.
		if (y.bits == 0) y = FixedDecimal.fromString("0.001");

		// Dividend in thousandths is scaled by 1000 first so the quotient stays in thousandths.
		long temp = fromMilli( toMilli( x.bits ) * 1000 / toMilli( y.bits ) );

		boolean xArgNeg = isNegative( x );
		boolean yArgNeg = isNegative( y );

		if( ( xArgNeg && !yArgNeg ) || ( !xArgNeg && yArgNeg ) )
		{
			if( temp != 0 )
				temp |= ( 1L << 30);
		}

		result = new FixedDecimal();
		result.bits = temp;

		return result;
	}

	private static long toMilli(long bits)
	{
		// Converts packed bits to a thousandths count and ignores the sign bit: 2.250 is (2 << 10)
		// | 250, which gives 2250.
		return ( ( bits >> 10 ) & ( ( 1L << 20 ) - 1 ) ) * 1000 + ( bits & ( ( 1L << 10 ) - 1 ) );
	}

	private static long fromMilli(long m)
	{
		// Reverses toMilli for a non-negative count, and the 30-bit mask keeps the sign bit clear;
		// for example, 3000 becomes (3 << 10) | 0.
		return ( ( ( m / 1000 ) << 10 ) | ( m % 1000 ) ) & ( ( 1L << 30 ) - 1 );
	}

	private static boolean isNegative(FixedDecimal arg)
	{
		boolean isNegative = false;

		if((arg.bits >> 30 & 1)==1)
			isNegative=true;

		return isNegative;
	}


}
