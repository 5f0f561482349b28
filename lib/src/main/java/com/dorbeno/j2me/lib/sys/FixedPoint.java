package com.dorbeno.j2me.lib.sys;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// please note. this fp uses 16 bits of fraction

public class FixedPoint {

	public static int[] sinlut = null;
	public static int[] asinlut = null;
	
	/**
	 * math.bin holds a short count followed by that many ints for the sine table, then two short
	 * counts whose sum gives the number of asin ints. An IOException leaves the tables partly
	 * filled or null.
	 */
	public static final void startup() {
		startup(Application.instance.getClass().getResourceAsStream("/math.bin"));
	}

	/** As startup(), reading the tables from the given stream (for a MIDlet that is no Application). */
	public static final void startup(InputStream inputstream) {
		DataInputStream datain = new DataInputStream(inputstream);
		
		try {
			short sinsize = datain.readShort();
			sinlut = new int[sinsize];
			for( int i=0; i< sinsize; i++ ) {
				sinlut[i] = datain.readInt();
			}

			short asinLowSize = datain.readShort();
			short asinFineSize = datain.readShort();
			asinlut = new int[asinLowSize+asinFineSize];
			for( int i=0; i< asinLowSize+asinFineSize; i++ ) {
				asinlut[i] = datain.readInt();
			}
			
		} catch (IOException ioe) {
		} finally {
			try {
				datain.close();
			} catch (IOException ioe) {
			}
		}
		
	}
	
	// 16.16 conversions; negative values are shifted as magnitudes so they round toward zero
	public static final int FP( int i ) { return i < 0 ? -(-i << 16) : i << 16; }

	public static final int INT( int fp ) { return fp < 0 ? -(-fp >> 16) : fp >> 16; }

	public static final int fpMul( int a, int b ) { return ((a ^ b) & 0x80000000) != 0 ? -(int)((long)(-a) * b >> 16) : (int)((long)a * b >> 16); }

	// smoothstep of a progress where 1 << 22 is 1.0, returned in 16.16
	public static final int ease( int t ) {
		t = t < 0 ? 0 : (t > (1 << 22) ? 1 << 16 : t >> 6);
		return fpMul(fpMul(t, t), (3 << 16) - (t << 1));
	}

	// get an interpolated point in the range 0-1
	public static final int linearInterpolate( int t, int t0, int t1 ) {
		// just in case
		t = 	t < 0 ? 0 : (t > 65536 ? 65536 : t );
		// t is clamped to 0..1.0 (65536) before scaling the range, so the result stays between t0
		// and t1.
		int range = t1 - t0;
		
		return ( ((range ^ t) & 0x08000000) != 0 ? -(int)((long)(-range) * t >> 16) : (int)((long)range * t >> 16) )+t0;
	}

	// sine lookup
	public static final int sinLut( int fp_angle ) {
		// integer part of the angle selects the table entry, wrapped to 0-255
		int angle =  (fp_angle>>16) & 0xff;

		// sinLut reads angle+1, so the table needs an entry at index 256 when angle is 255.
		int fp_frac = fp_angle & 0xffff;

		// interpolate between neighbouring table entries
		return (( ((sinlut[ angle ] ^ (65536 - fp_frac) ) & 0x08000000) != 0 ? -(int)((long)(-sinlut[ angle ]) * (65536 - fp_frac) >> 16) : (int)((long)sinlut[ angle ] * (65536 - fp_frac) >> 16) )) + 
			   (( ((sinlut[ angle+1 ] ^ (fp_frac) ) & 0x08000000) != 0 ? -(int)((long)(-sinlut[ angle+1 ]) * fp_frac >> 16) : (int)((long)sinlut[ angle+1 ] * fp_frac >> 16) ));

	}

	/**
	 * 256/3, so an input of 0.75 maps to index 64, the last entry of the low part.
	 */
	private static final int asinLutLowIndexScalar = stringToFP("85.33333");
	
	public static final int asinLut( int fp_sin ) {
		boolean neg = false;
		int fp_index = 0;
		int start = 0;
		if( fp_sin < 0 ) {	// asin is odd, so look up the positive value and negate
			fp_sin = -fp_sin;
			neg = true;
		}
		if (fp_sin < 49152) {
			// inputs below 0.75 use the low part of the table
			fp_index = (int)((long)fp_sin * asinLutLowIndexScalar >> 16);
		}
		else {
			// inputs from 0.75 up use the finer part of the table starting at entry 65
			fp_index = (fp_sin - 49152)*(768);
			start = 65;
		}
		int fp_asin = 0;
		
		if (fp_index >= 0xc00000) {
			// past the end of the table, clamp the result
			fp_asin = 0x400000;
		}
		else {
			int index = fp_index < 0 ? -((-fp_index)>>16) : (fp_index>>16);

			int fp_frac = fp_index & 0xffff;
			
			fp_asin = (( ((asinlut[ start + index ] ^ (65536 - fp_frac) ) & 0x08000000) != 0 ? -(int)((long)(-asinlut[ start + index ]) * (65536 - fp_frac) >> 16) : (int)((long)asinlut[ start + index ] * (65536 - fp_frac) >> 16) )) + 
			   (( ((asinlut[ start + index+1 ] ^ (fp_frac) ) & 0x08000000) != 0 ? -(int)((long)(-asinlut[ start + index+1 ]) * fp_frac >> 16) : (int)((long)asinlut[ start + index+1 ] * fp_frac >> 16) ));
		}

		return neg ? -fp_asin : fp_asin;
	}

	// integer sqrt
	public static final int sqrt_bits(int sqr) {
		// Bitwise square root in 16.16. Each pass tries adding delta to root, and step equals
		// (root+delta)^2 - root^2. For example, 4.0 (262144) gives 2.0 (131072).
		int delta = sqr > 65536 ? sqr : 65536; 
					
		 int M = sqr;
		 int root = 0;
		 
		 do
		 {
			 long step = ((long)delta*((root<<1)+delta)>>16);
			 
			 if ( step <= M ) {
				 M -= step;
				 root += delta;
			 }
			 delta >>= 1;
		 } while ( delta != 0 );
		 
		 return root;
	}

	// integer sqrt
	public static final int sqrt_bits(long sqr) {
		long delta = sqr > 65536 ? sqr : 65536; 
		
		 long M = sqr;
		 long root = 0;
		 
		 do
		 {
			 long step = ((delta*((root<<1)+delta)>>16));
			 
			 if ( step <= M ) {
				 M -= step;
				 root += delta;
			 }
			 delta >>= 1;
		 } while ( delta != 0 );
		 
		 return (int)root;
	}
	
	
	
/**
 * Convert FixedPoint to a string.
 * @param fp the number to convert in FixedPoint format.
 * @return the converted number as a string.
 */
public static final String toString_fp(int fp) {
	boolean negative = fp < 0;
	if( negative ) fp = -fp;
	// Five decimal digits, zero-padded, so 1.5 prints as "1.50000".
	long frac = (fp & 0x0000FFFF) * 100000L / 65536L;
	return   (negative ? "-" : "")
			 + ((fp >> 16))+ "."
		     + (frac < 10      ? "0000"
			 : (frac < 100     ? "000"
			 : (frac < 1000    ? "00"
			 : (frac < 10000   ? "0"
			 :                 "") ) ) )
			 + frac;
}

/**
 * Convert a string to FixedPoint format.
 * @param s String containing a number with or without a sign and with or without a decimal point.
 * @return the associated FixedPoint value.
 */
public static final int stringToFP(String s) {
	// Every digit goes into left; right counts the decimal places as a power of ten. For example,
	// "85.33333" gives left 8533333 and right 100000, then (8533333<<16)/100000. A '-' anywhere in
	// the string makes the result negative.
	long left = 0;
	int right = 0;
	boolean neg = false;
	
	for(int i=0; i < s.length(); i++) {
	   char c = s.charAt(i);
	   		
	   if(c == '.') {
		   right = 1;
	   }
	   else if(c == '-') {
		   neg = true;
	   }
	   else if(c >= '0' && c <= '9') {
		   left *= 10;
		   right *= 10;
		   left += c - '0';
	   }
	}

	if(neg) left = -left;
	
	if (right > 1) {
		return (int)((((long)(int)left) << 16)/right);
	}
	
	// this is an integer
	return (int)left < 0 ? -(-(int)left << 16) : (int)left << 16;
    
}

/**
 * Prints the low start bits, highest first, with a space after each byte boundary.
 */
public static String maskToString(int mask, int start) {
	String ret = "";
	for (int i=start-1; i>=0; i--) {
		if ((mask & (1<<i)) != 0 )
			ret = ret.concat("1");
		else
			ret = ret.concat("0");
		
		// space after each byte
		if ((i&7) == 0) {
			ret = ret.concat(" ");
		}
	}
	return ret;
}

/**
 * Finds the lowest set bit strictly above start, or -1 if there is none. Passing -1 as start
 * searches from bit 0.
 */
public static int getNextSetBit(int mask, int start) {
  	  if (mask == 0)
  		  return -1;

  	  // dont check past the end of the list
  	  if (start == 31)
  		  return -1;
  	  
  	  // inc to next
  	  start++;
  	  // Skips empty nibbles four bits at a time.
  	  int startnibble = (start >> 2);
  	  
  	  // check through each nibble
  	  for (int nibble=startnibble; nibble < 8; ++nibble) {
  		  if ((mask & 0xf << (nibble<<2)) != 0) {
  			  
  			  // found a nibble, now go through the bits
  			  int startbit = (startnibble == nibble) ? (start&0x3) : 0;
  			  
  			
  			  // check bits
  	  		  for (int bit=startbit; bit < 4; ++bit) {
  	  			  int checkbit = (nibble<<2)+bit;
  	 		  	  if ((mask & 1<<checkbit) != 0) {
  				  	return checkbit;
  				  }	  
  	 		  }
      	  }
  	  }
  	  return -1;
    }

    /**
     * Finds the highest set bit strictly below start, or -1 if there is none. Passing -1 as start
     * searches from bit 31 inclusive.
     */
    public static int getPrevSetBit(int mask, int start) {
  	  if (mask == 0)
  		  return -1;

  	  // dont check past the start of the list
  	  if (start == 0)
  		  return -1;
  	  
  	  // step to previous; -1 starts from the top bit
  	  if (start == -1)
  		  start = 31;
  	  else
  		  --start;
  	  
  	  int startnibble = (start >> 2);
  	  
  	  // check through each nibble
  	  for (int nibble=startnibble; nibble >= 0; --nibble) {
  		  if ((mask & 0xf << (nibble<<2)) != 0) {
  			  
  			  // found a nibble, now go through the bits
  			  int startbit = (startnibble == nibble) ? (start&0x3) : 3;
  			  
  			
  			  // check bits
  	  		  for (int bit=startbit; bit >= 0; --bit) {
  	  			  int checkbit = (nibble<<2)+bit;
  	 		  	  if ((mask & 1<<checkbit) != 0) {
  				  	return checkbit;
  				  }	  
  	 		  }
      	  }
  	  }
  	  return -1;
    }

    public static int getBitCount(int mask) {
    	// Parallel bit count; the final multiply sums the four byte counts into the top byte.
    	int v = mask - ((mask >> 1) & 0x55555555);                  // counts per 2 bits
    	v = (v & 0x33333333) + ((v >> 2) & 0x33333333);           // counts per 4 bits
    	return ((v + (v >> 4) & 0xF0F0F0F) * 0x1010101) >> 24;  // count
    	}

    

	/** 16.16 fixed-point product, worked in a long. */
	public static final long mul( int a, int b ) { return (long)a * b >> 16; }

	/** 16.16 fixed-point quotient, worked in a long. */
	public static final long div( int a, int b ) { return ((long)a << 16) / b; }

	/** v held between lo and hi. */
	public static final int clamp( int v, int lo, int hi ) { return v < lo ? lo : (v > hi ? hi : v); }
}
