package com.dorbeno.j2me.lib.sys;

/**
 * Helpers for 16.16 fixed-point vectors stored as int arrays: 2d uses elements 0-1, 3d uses 0-2.
 * Matrices are row-major arrays of 9 or 16.
 */
public class VecMath {

public static final String toString_v2( int[] vec ) {
	return "["+FixedPoint.toString_fp(vec[0])+","+FixedPoint.toString_fp(vec[1])+"]";
}

public static final String toString_v3( int[] vec ) {
	return "["+FixedPoint.toString_fp(vec[0])+","+FixedPoint.toString_fp(vec[1])+","+FixedPoint.toString_fp(vec[2])+"]";
}

public static final String toString_m33( int[] mat ) {

	String str = new String();
	for ( int i=0; i<9; i+=3) {
		str += "[" +FixedPoint.toString_fp(mat[i+0])+","+FixedPoint.toString_fp(mat[i+1])+","+FixedPoint.toString_fp(mat[i+2])+"]\n";
	}
	return str;
}

public static final String toString_m44( int[] mat ) {
	
	String str = new String();
	for ( int i=0; i<16; i+=4) {
		str += "[" +FixedPoint.toString_fp(mat[i+0])+","+FixedPoint.toString_fp(mat[i+1])+","+FixedPoint.toString_fp(mat[i+2])+","+FixedPoint.toString_fp(mat[i+3])+"]\n";
	}
	return str;
}

		
/**
 * Returns the length of the fixed-point 3d vector.
 * @param <code>in</code> the vector.
 * @return <code>int</code> the length of  the vector.
 */
public static final int len3d( int[] in )
{
	// Squared length in 16.16, summed in a long so that large components cannot overflow before
	// the range checks.
	long llensq= (((long)in[0]*in[0])>>  16);

	llensq +=(((long)in[1]*in[1])>>  16);
	llensq +=(((long)in[2]*in[2])>>  16); 
	int lensq = (int)llensq;
	
	// Squared length of 16 or less means a length of at most 1/64 (sqrt(16/65536)), which is
	// treated as zero.
	if (llensq <= 16) {
		return 0;
	}
	else if (llensq<(1<<21)) { // squared length below 32
		// small vector, so we scale up by 2^5 for precision
		int[] scaled_in = new int[]{in[0]<0 ? -(-in[0]<<5) : (in[0]<<5),in[1]<0 ? -(-in[1]<<5) : (in[1]<<5),in[2]<0 ? -(-in[2]<<5) : (in[2]<<5)} ;		

		// Scaling each component by 32 multiplies the squared length by 1024. Below 32.0 it stays
		// under 32768, so it fits an int.
		lensq = (int)((((long)scaled_in[0]*scaled_in[0])>>  16) + (((long)scaled_in[1]*scaled_in[1])>>  16) + (((long)scaled_in[2]*scaled_in[2])>>  16));
		int len = FixedPoint.sqrt_bits(lensq);
		// Undoes the ×32 scale on the root.
		return len >> 5;
	
	}
	else if (llensq>Integer.MAX_VALUE) {
		// large vector, so we scale down by 2^8 to avoid overflow
		int[] scaled_in = new int[]{in[0]<0 ? -(-in[0]>>8) : (in[0]>>8),in[1]<0 ? -(-in[1]>>8) : (in[1]>>8),in[2]<0 ? -(-in[2]>>8) : (in[2]>>8)} ;		

		// Scaling down by 256 divides the squared length by 65536, so it fits sqrt_bits(int). The
		// result is scaled back up by 256 below.
		lensq = (int)((((long)scaled_in[0]*scaled_in[0])>>  16) + (((long)scaled_in[1]*scaled_in[1])>>  16) + (((long)scaled_in[2]*scaled_in[2])>>  16));
		int len = FixedPoint.sqrt_bits(lensq);
		return len << 8;
	
	}

	int len = FixedPoint.sqrt_bits(lensq);

	return len;

	
}

/**
 * Copies the 3d vector in into out.
 */
public static final void copy( int[] out, int[] in )
{
	out[0] = in[0];
	out[1] = in[1];
	out[2] = in[2];
}

/**
 * Normalizes the fixed-point 3d vector.
 * @param <code>out</code> receives the normalized vector.
 * @param <code>in</code> the vector to normalize.
 * @return <code>int</code> the length of the vector.
 */
public static final int norm3d( int[] out, int[] in )
{
	
	// Same range handling as len3d. Scaling the input does not change the normalised direction, so
	// only the returned length is rescaled.
	long llensq= (((long)in[0]*in[0])>>  16);

	llensq +=(((long)in[1]*in[1])>>  16);
	llensq +=(((long)in[2]*in[2])>>  16); 
	int lensq = (int)llensq;
	
	// Too short to normalise; out becomes the zero vector and 0 is returned, which also avoids
	// dividing by zero.
	if (llensq <= 16) {
		out[0] = 0;
		out[1] = 0;
		out[2] = 0;
		return 0;
	}
	else if (llensq<(1<<21)) { // squared length below 32
		// small vector, so we scale up by 2^5 for precision
		int[] scaled_in = new int[]{in[0]<0 ? -(-in[0]<<5) : (in[0]<<5),in[1]<0 ? -(-in[1]<<5) : (in[1]<<5),in[2]<0 ? -(-in[2]<<5) : (in[2]<<5)} ;		
		lensq = (int)((((long)scaled_in[0]*scaled_in[0])>>  16) + (((long)scaled_in[1]*scaled_in[1])>>  16) + (((long)scaled_in[2]*scaled_in[2])>>  16));
		int len = FixedPoint.sqrt_bits(lensq);
		// Reciprocal length in 16.16 (2^32/len). For example, a length of 2.0 (131072) gives
		// 32768, which is 0.5.
		int oolen = (int)(0x100000000L/len);
		out[0] = ((scaled_in[0] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-scaled_in[0])*oolen>>16) : (int)((long)(scaled_in[0])*oolen>>16);
		out[1] = ((scaled_in[1] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-scaled_in[1])*oolen>>16) : (int)((long)(scaled_in[1])*oolen>>16);
		out[2] = ((scaled_in[2] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-scaled_in[2])*oolen>>16) : (int)((long)(scaled_in[2])*oolen>>16);
		return len >> 5;
	}
	else if (llensq>Integer.MAX_VALUE) {
		// large vector, so we scale down by 2^8 to avoid overflow
		int[] scaled_in = new int[]{in[0]<0 ? -(-in[0]>>8) : (in[0]>>8),in[1]<0 ? -(-in[1]>>8) : (in[1]>>8),in[2]<0 ? -(-in[2]>>8) : (in[2]>>8)} ;		
		lensq = (int)((((long)scaled_in[0]*scaled_in[0])>>  16) + (((long)scaled_in[1]*scaled_in[1])>>  16) + (((long)scaled_in[2]*scaled_in[2])>>  16));
		int len = FixedPoint.sqrt_bits(lensq);
		int oolen = (int)(0x100000000L/len);
		out[0] = ((scaled_in[0] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-scaled_in[0])*oolen>>16) : (int)((long)(scaled_in[0])*oolen>>16);
		out[1] = ((scaled_in[1] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-scaled_in[1])*oolen>>16) : (int)((long)(scaled_in[1])*oolen>>16);
		out[2] = ((scaled_in[2] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-scaled_in[2])*oolen>>16) : (int)((long)(scaled_in[2])*oolen>>16);
		return len << 8;
	}
	
	int len = FixedPoint.sqrt_bits(lensq);
	int oolen = (int)(0x100000000L/len);
	out[0] = ((in[0] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-in[0])*oolen>>16) : (int)((long)(in[0])*oolen>>16);
	out[1] = ((in[1] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-in[1])*oolen>>16) : (int)((long)(in[1])*oolen>>16);
	out[2] = ((in[2] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-in[2])*oolen>>16) : (int)((long)(in[2])*oolen>>16);
	return len;
}


/**
 * Returns the length of the fixed-point 2d vector.
 * @param <code>in</code> the vector.
 * @return <code>int</code> the length of  the vector.
 */
public static final int len2d( int[] in )
{
	// Same thresholds as len3d, applied to two components.
	long llensq= (((long)in[0]*in[0])>>  16);
	llensq +=(((long)in[1]*in[1])>>  16);
	int lensq = (int)llensq;
	
	if (llensq <= 16) {
		return 0;
	}
	else if (llensq<(1<<21)) { // squared length below 32
		// small vector, so we scale up by 2^5 for precision
		int[] scaled_in = new int[]{in[0]<0 ? -(-in[0]<<5) : (in[0]<<5),in[1]<0 ? -(-in[1]<<5) : (in[1]<<5)} ;		
		lensq = (int)((((long)scaled_in[0]*scaled_in[0])>>  16) + (((long)scaled_in[1]*scaled_in[1])>>  16));
		int len = FixedPoint.sqrt_bits(lensq);
		return len >> 5;
	}
	else if (llensq>Integer.MAX_VALUE) {
		// large vector, so we scale down by 2^8 to avoid overflow
		int[] scaled_in = new int[]{in[0]<0 ? -(-in[0]>>8) : (in[0]>>8),in[1]<0 ? -(-in[1]>>8) : (in[1]>>8)} ;		
		lensq = (int)((((long)scaled_in[0]*scaled_in[0])>>  16) + (((long)scaled_in[1]*scaled_in[1])>>  16));
		int len = FixedPoint.sqrt_bits(lensq);
		return len << 8;
	}
	
	int len = FixedPoint.sqrt_bits(lensq);
	return len;
}

/**
 * Normalizes the fixed-point 2d vector.
 * @param <code>out</code> receives the normalized vector.
 * @param <code>in</code> the vector to normalize.
 * @return <code>int</code> the length of the vector.
 */
public static final int norm2d( int[] out, int[] in )
{
	
	// Same thresholds and scaling as norm3d, applied to two components. out and in may be read
	// before they are written, so passing the same array works only because each component is read
	// once.
	long llensq= (((long)in[0]*in[0])>>  16);
	llensq +=(((long)in[1]*in[1])>>  16);
	int lensq = (int)llensq;
	
	if (llensq <= 16) {
		out[0] = 0;
		out[1] = 0;
		return 0;
	}
	else if (llensq<(1<<21)) { // squared length below 32
		// small vector, so we scale up by 2^5 for precision
		int[] scaled_in = new int[]{in[0]<0 ? -(-in[0]<<5) : (in[0]<<5),in[1]<0 ? -(-in[1]<<5) : (in[1]<<5)} ;		
		lensq = (int)((((long)scaled_in[0]*scaled_in[0])>>  16) + (((long)scaled_in[1]*scaled_in[1])>>  16));
		int len = FixedPoint.sqrt_bits(lensq);
		int oolen = (int)(0x100000000L/len);
		out[0] = ((scaled_in[0] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-scaled_in[0])*oolen>>16) : (int)((long)(scaled_in[0])*oolen>>16);
		out[1] = ((scaled_in[1] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-scaled_in[1])*oolen>>16) : (int)((long)(scaled_in[1])*oolen>>16);
		return len >> 5;
	}
	else if (llensq>Integer.MAX_VALUE) {
		// large vector, so we scale down by 2^8 to avoid overflow
		int[] scaled_in = new int[]{in[0]<0 ? -(-in[0]>>8) : (in[0]>>8),in[1]<0 ? -(-in[1]>>8) : (in[1]>>8)} ;		
		lensq = (int)((((long)scaled_in[0]*scaled_in[0])>>  16) + (((long)scaled_in[1]*scaled_in[1])>>  16));
		int len = FixedPoint.sqrt_bits(lensq);
		int oolen = (int)(0x100000000L/len);
		out[0] = ((scaled_in[0] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-scaled_in[0])*oolen>>16) : (int)((long)(scaled_in[0])*oolen>>16);
		out[1] = ((scaled_in[1] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-scaled_in[1])*oolen>>16) : (int)((long)(scaled_in[1])*oolen>>16);
		return len << 8;
	}
	
	int len = FixedPoint.sqrt_bits(lensq);
	int oolen = (int)(0x100000000L/len);
	out[0] = ((in[0] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-in[0])*oolen>>16) : (int)((long)(in[0])*oolen>>16);
	out[1] = ((in[1] ^ oolen) & 0x08000000) != 0 ? -(int)((long)(-in[1])*oolen>>16) : (int)((long)(in[1])*oolen>>16);
	return len;
}


/** 16.16 fixed-point product. */
public static final int mulFP( int a, int b ) { return FixedPoint.fpMul(a, b); }

/** 16.16 fixed-point quotient. */
public static final int divFP( int a, int b ) { return (int)(((long)a << 16) / b); }

/** Dot product of two fixed-point 2d vectors. */
public static final int dot2d( int[] a, int[] b ) { return mulFP(a[0], b[0]) + mulFP(a[1], b[1]); }

/** out = a - b, 2d. */
public static final void sub( int[] out, int[] a, int[] b ) { out[0] = a[0] - b[0]; out[1] = a[1] - b[1]; }

/** out = a + b, 2d. */
public static final void add( int[] out, int[] a, int[] b ) { out[0] = a[0] + b[0]; out[1] = a[1] + b[1]; }

/** out = a + b * s (s in 16.16), 2d. */
public static final void addScaled( int[] out, int[] a, int[] b, int s ) { out[0] = a[0] + mulFP(b[0], s); out[1] = a[1] + mulFP(b[1], s); }

/** out = a + b * s (s in 16.16), 3d. */
public static final void addScaled3( int[] out, int[] a, int[] b, int s ) { addScaled(out, a, b, s); out[2] = a[2] + mulFP(b[2], s); }

/** out = in * s (s in 16.16), 2d. */
public static final void scale( int[] out, int[] in, int s ) { out[0] = mulFP(in[0], s); out[1] = mulFP(in[1], s); }

/** out = a * b component by component, 3d. */
public static final void multiply( int[] out, int[] a, int[] b ) { out[0] = mulFP(a[0], b[0]); out[1] = mulFP(a[1], b[1]); out[2] = mulFP(a[2], b[2]); }

/** out = a x b, 3d (out must be another array than a and b). */
public static final void cross( int[] out, int[] a, int[] b ) {
	out[0] = mulFP(a[1], b[2]) - mulFP(a[2], b[1]);
	out[1] = mulFP(a[2], b[0]) - mulFP(a[0], b[2]);
	out[2] = mulFP(a[0], b[1]) - mulFP(a[1], b[0]);
}

/** Distance between two fixed-point 2d points. */
public static final int distance( int[] a, int[] b ) { return len2d(new int[] { a[0] - b[0], a[1] - b[1] }); }

/** Squared distance between two fixed-point 2d points, in 16.16. */
public static final int distanceSquared( int[] a, int[] b ) { int dx = a[0] - b[0], dy = a[1] - b[1]; return mulFP(dx, dx) + mulFP(dy, dy); }
}
