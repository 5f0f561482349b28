/*
 * Fixed-point numbers in sign-magnitude form: the magnitude is scaled by 1024, so the low 10 bits
 * hold the fraction, and bit 30 is a separate sign flag. Values come from whole numbers or decimal
 * strings. multiply and divide work on the magnitudes and then set the sign flag from the two
 * operands. intValue and toString read the same layout back.
 */
package com.dorbeno.j2me.engine;

public final class FixedPoint {

	private long bits;
	static final FixedPoint ZERO = FixedPoint.fromLong(0L);

	static {
		FixedPoint.fromLong(1L);
		FixedPoint.fromString("0.500");
		FixedPoint.fromString("1.500");
		FixedPoint.fromLong(-1L);
	}
	
	public FixedPoint() {
		bits = 0L;
	}
		
	/**
	 * -3 becomes 3 << 10 = 3072 with bit 30 set, so the sign never mixes with the magnitude bits.
	 */
	private FixedPoint (long value) {
		int negative = 0;
		if (value < 0L) {
			negative = 1;
			value = -value;
		}
		bits = value << 10;
		bits |= ( negative << 30 );
	}
	
	public static FixedPoint fromLong (long value) {
		return new FixedPoint(value);
	}

	/**
	 * Fraction is read as up to three decimal digits and converted from thousandths to 1/1024
	 * units; "1.5" pads to 500, giving 1024 | 512.
	 */
	private FixedPoint (String value) {
		String left = "0";
		String right = "0";
		int i = 0;
		int negative = 0;
		char ch;
		
		ch = value.charAt(i);
		if (ch == '-') {
			negative = 1;
			i++;
		}
		// parse left side of decimal point
		while ( i < value.length() ){
			ch = value.charAt(i);
			if (  ch == '.' ) break;
			if (  ( ch == '0' ||
					ch == '1' || 
					ch == '2' || 
					ch == '3' ||
					ch == '4' || 
					ch == '5' || 
					ch == '6' || 
					ch == '7' ||
					ch == '8' || 
					ch == '9' )){
				}
				else{
					throw new NumberFormatException();
				}
			// A leading "0" is replaced rather than appended, so "007" builds "7".
			if(left.equals("0")) {
				left = String.valueOf( ch );
			}
			else {
				left += String.valueOf( ch );
			}
			i++;
		}
		// Steps past the '.'; with no dot, i already equals the length and the fraction loop never
		// runs.
		i++;
		// parse right side of decimal point
		int sigz = 0;
		while ( i < value.length() ){
			ch = value.charAt(i);
			if (  ( ch == '0' ||
					ch == '1' || 
					ch == '2' || 
					ch == '3' ||
					ch == '4' || 
					ch == '5' || 
					ch == '6' || 
					ch == '7' ||
					ch == '8' || 
					ch == '9' )){
			}
			else{
				throw new NumberFormatException();
			}
			if ( right.equals("0") ) {
				right = String.valueOf( ch );
			}
			else {
				right += String.valueOf( ch );
			}
			sigz++;
			// Only the first three fractional digits are read; any further digits are ignored.
			if ( sigz == 3 )
				break;
			i++;
		}
		// Pads the fraction to thousandths, so "0.5" becomes "500"; with no fraction digits the
		// string is "0000", which is 0.
		for ( int j=sigz; j< 3; j++){
			right += 0;
		}
		bits = Long.parseLong(left) << 10;
		// Rounds thousandths to 1/1024 units: "0.001" gives (1024 + 500) / 1000 = 1, and "0.999"
		// gives 1023, so the result always fits in 10 bits.
		bits |= ( ( Long.parseLong(right) * 1024 + 500 ) / 1000 ) & 0x3FF;
		bits |= ( ( negative << 30 ) & 0x7FFFFFFF );
	}


	public static FixedPoint fromString (String value) {
		return new FixedPoint(value);
	}
	
	public final int intValue() {
		int num = 0;
		// Takes 20 bits of integer part and drops the fraction, so -1.5 (magnitude 1536) gives 1
		// and then -1.
		num =(int) bits >> 10 & 0xFFFFF;
		if ( isNegative(this) )
			num = -num;
		return num;
	}
	
	public final String toString() {
		String str = "";
		if ( isNegative(this) )
			str += "-";
		str += String.valueOf( bits >> 10 & 0xFFFFF);
		str += ".";
		// Converts the 1/1024 fraction to rounded thousandths: 512 gives (512000 + 512) >> 10 =
		// 500.
		long frac = ( ( bits & 0x3FF ) * 1000 + 512 ) >> 10;
		if( frac < 10 ) {
			str += "00" + String.valueOf( frac );
		}
		else if ( frac < 100 ) {
			str += "0" + String.valueOf( frac );
		}
		else
			str += String.valueOf( frac );
		
		// Drops the last two characters, leaving one fractional digit: "1.500" becomes "1.5".
		return str.substring( 0, str.length()-2);
	}
	
	public static FixedPoint multiply( FixedPoint a, FixedPoint b ) {
		// The product of two values scaled by 1024 is scaled by 1048576, so shifting right 10
		// restores the scale: 1.5 * 2 is 1536 * 2048 >> 10 = 3072, which is 3.0.
		long result = ( ( ( (a.bits & 0x3FFFFFFF) * (b.bits & 0x3FFFFFFF) ) >> 10 ) & 0x3FFFFFFF );
		boolean aie = isNegative(a);
		boolean aisnegative = aie;
		boolean bie = isNegative(b);
		boolean bisnegative = bie;
		
		if ( ( aisnegative == true && bisnegative == false ) ||
				( aisnegative == false && bisnegative == true ) ){
			// The sign flag is set only on a nonzero result, so a zero product is never negative.
			if ( result != 0L ) {
				result |= ( 1 << 30 );
			}
		}
		
		FixedPoint num = new FixedPoint();
		num.bits  = result;
		
		return num;
	}
	
	public final static FixedPoint divide(FixedPoint a, FixedPoint b) {
		// A zero divisor is replaced by 0.001, whose raw value is 1.
		if (b.bits == 0L) {
			b = FixedPoint.fromString("0.001");
		}
		// The dividend is shifted left 10 first so the quotient keeps its 10 fraction bits: 3.0 /
		// 2.0 is (3072 << 10) / 2048 = 1536, which is 1.5.
		long result = ( ( ( (a.bits & 0x3FFFFFFF) << 10 ) / (b.bits & 0x3FFFFFFF) ) );
		boolean aie = isNegative(a);
		boolean aisnegative = aie;
		boolean bie = isNegative(b);
		boolean bisnegative = bie;
		
		if ( ( aisnegative == true && bisnegative == false ) ||
				( aisnegative == false && bisnegative == true ) ){
			if ( result != 0L ) {
				result |= ( 1 << 30 );
			}
		}
		
		FixedPoint num = new FixedPoint();
		num.bits  = result;
		
		return num;
	}
	
	private static boolean isNegative(FixedPoint a) {
		if ( ( ( a.bits >> 30 ) & 1 ) == 1 )
			return true;
		return false;
	}
	
}
