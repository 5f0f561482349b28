/*
 * Holds signed fixed-point numbers in sign-magnitude form inside a long: the magnitude has 10
 * fraction bits (units of 1/1024), and bit 30 carries the sign. Values are built from a long or
 * parsed from a decimal string with up to three fraction digits. multiply and divide work on the
 * masked magnitudes and set the sign afterwards, and neither ever marks a zero result negative.
 * integerPart and toString read 20 integer bits back from the same layout, so integer magnitudes
 * are meant to stay below 1048576.
 */
package com.dorbeno.j2me.engine;

public final class FixedPoint {

static final FixedPoint ZERO = FixedPoint.fromLong(0L);

static {
	FixedPoint.fromLong(1L);
	FixedPoint.parse("0.500");
	FixedPoint.parse("1.500");
	FixedPoint.fromLong(-1L);
}

private long bits;

/*--------------------------------------------------------------------------------*/
/*  FixedPoint                                                                    */
/*--------------------------------------------------------------------------------*/


public FixedPoint() {
	bits = 0L;
}

private FixedPoint(long value) {
	bits = 0L;
	boolean neg = false;
	if (value < 0L) {
		value = -value;
		neg = true;
	}
	// Layout: magnitude with 10 fraction bits, fraction held in 1/1024ths; bit 30 is the sign.
	bits = value << 10;
	bits |= 0x40000000 * ((neg) ? 1 : 0);
}

private FixedPoint(String value) {
	String partOne = null;
	String partTwo = null;
	String val = value;

	int x = 0;
	int currChar;
	boolean isNeg = false;

	// is it negative
	if ((currChar = val.charAt(0)) == '-') {
		isNeg = true;
		x++;
	}

	partOne = "0";

	while (((x) < (val.length())) && (val.charAt(x) != '.')) {
		currChar = val.charAt(x);
		switch (currChar) {

		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			// The "0" placeholder is replaced by the first digit, so "12" builds "12", while an
			// empty integer part such as ".5" stays "0".
			if (partOne.equals("0")) {
				partOne = String.valueOf((char) currChar);
			} else {
				partOne = partOne + (char) currChar;
			}
			break;
		default:
			// illegal character
			throw new NumberFormatException();
		}
		x++;
	} // end of while loop
	// Skips the '.', or steps past the end when there is none, so the fraction loop does not run.
	x++;
	int xx = 0;
	partTwo = "0";

	// at most 3 decimal places
	while (x < val.length()) {
		currChar = val.charAt(x);
		switch (currChar) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			if (partTwo.equals("0")) {
				partTwo = String.valueOf((char) currChar);
			} else {
				partTwo = partTwo + (char) currChar;
			}
			break;
		default:
			// illegal character
			throw new NumberFormatException();
		}
		// Digits past the third are ignored, so "0.12345" keeps "123".
		xx++;
		if (xx == 3)
			break;
		x++;
	} // end of while loop

	// pad the decimal part with zeros to 3 digits
	for (; xx < 3; xx++) {
		partTwo = partTwo + 0;
	}

	// integer part goes above the lower 10 bits
	bits = Long.parseLong(partOne);
	bits = bits << 10;

	// decimal part in the lower 10 bits, sign in bit 30
	bits = bits | (((Long.parseLong(partTwo) * 1024 + 500) / 1000) & 0x3FF);
	// Example: "-1.5" gives integer 1 shifted to 1024, fraction 512, sign bit 30 set.
	bits = bits | (((isNeg) ? 1 : 0) << 30 & 0x7FFFFFFF);
}

public static FixedPoint fromLong(long value) {
	return new FixedPoint(value);
}

public static FixedPoint parse(String value) {
	return new FixedPoint(value);
}

/*--------------------------------------------------------------------------------*/
/*  Accessor Methods                                                              */
/*--------------------------------------------------------------------------------*/

public final int integerPart() {
	// Truncates the magnitude toward zero before the sign is applied, so -1.5 gives -1.
	int val = (int) bits;
	val = ((val >> 10) & 0xFFFFF);
	if (isNegative(this)) {
		val = -val;
	}
	return val;
}

public final String toString() {
	String valToReturn = "";
	String decPart = "";
	if (isNegative(this)) {
		valToReturn = "-";
	}
	valToReturn = valToReturn + String.valueOf(((bits) >> 10) & 0xFFFFF) + ".";

	// Converts 1/1024ths back to rounded thousandths: 512 gives (512000 + 512) >> 10 = 500.
	long frac = ((bits & 0x3FF) * 1000 + 512) >> 10;
	if (frac < 10) {
		decPart = "00" + String.valueOf(frac);
	} else if (frac < 100) {
		decPart = "0" + String.valueOf(frac);
	} else {
		decPart = String.valueOf(frac);
	}

	valToReturn = valToReturn + decPart;

	// trim the last two characters
	valToReturn = valToReturn.substring(0, valToReturn.length() - 2);

	// For example, -1.5 is built as "-1.500" and returned as "-1.5", so only the first fraction
	// digit survives and it is truncated, not rounded.
	return valToReturn;
}

/*--------------------------------------------------------------------------------*/
/*  Mathematical Methods                                                          */
/*--------------------------------------------------------------------------------*/

public static FixedPoint multiply(FixedPoint fp1, FixedPoint fp2) {
	// Multiplies the two magnitudes and shifts out one set of 10 fraction bits: 1.5 × 1.5 is 1536
	// × 1536 = 2359296, and >> 10 gives 2304, which is 2.25. The final mask keeps 30 bits.
	long val = (((fp1.bits & 0x3FFFFFFF) * ((fp2.bits & 0x3FFFFFFF))) >> 10) & 0x3FFFFFFF;
	boolean cond1 = isNegative(fp1);
	boolean cond2 = isNegative(fp2);
	// The result is negative when exactly one input is negative.
	val = (((cond1 && !cond2) || (!cond1 && cond2)) && (val != 0)) ? (val | (0x40000000)) : val;
	FixedPoint fp = new FixedPoint();
	fp.bits = val;
	return fp;
}

public static FixedPoint divide(FixedPoint fp1, FixedPoint fp2) {
	FixedPoint newFp2 = fp2;
	// A divisor whose bits are exactly 0 becomes 0.001, which is raw value 1. Such a division then
	// returns the dividend's magnitude times 1024 instead of throwing.
	if (newFp2.bits == 0)
		newFp2 = FixedPoint.parse("0.001"); // avoid divide by zero
	// Shifting the dividend left by 10 first keeps 10 fraction bits in the quotient: 3.0 / 2.0 is
	// (3072 << 10) / 2048 = 1536, which is 1.5.
	long val = (((fp1.bits & 0x3FFFFFFF) << 10) / (newFp2.bits & 0x3FFFFFFF));
	boolean cond1 = isNegative(fp1);
	boolean cond2 = isNegative(newFp2);
	val = (((cond1 && !cond2) || (!cond1 && cond2)) && (val != 0)) ? (val | (0x40000000)) : val;
	FixedPoint fp = new FixedPoint();
	fp.bits = val;
	return fp;
}

private static boolean isNegative(FixedPoint fp) {
	boolean retVal = true;
	if ((fp.bits >> 30 & 0x1) == 1) {
		retVal = true;
	} else {
		retVal = false;
	}
	return retVal;
}
}
