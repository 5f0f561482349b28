package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Class to wrap fixed point math functions
public final class FixedMath{
	public static int[] lookupTable = null;
	public static int[] interpTable = null;
	
	// 85.33333 <<16
	static{ parseFixed("85.33333"); }
	
    /**
     * File layout is a short count and that many ints, then two shorts (samples, interpolated)
     * followed by their ints. An IOException is ignored and may leave a table partly filled.
     */
    public static final void loadTables(){
    	InputStream is = Application.instance.getClass().getResourceAsStream("/math.bin");
		DataInputStream dis = new DataInputStream(is);
		
		try{
			short len = dis.readShort();
			
			lookupTable = new int[len];
			
			for (int j = 0; j < len; j++)
				lookupTable[j] = dis.readInt();
			
			final short totalSamples = dis.readShort();			
			final short totalInterp = dis.readShort();
			
			interpTable = new int[totalSamples + totalInterp];
			
			// Read sample points and interpolated points
			for (int i = 0; i < totalSamples + totalInterp; i++)				
				interpTable[i] = dis.readInt();				
		} 
		catch (IOException e){}		
		finally{
			try{ dis.close(); } catch (IOException e){}
		}
	}
	
	// Linear interpolation between a and b by n where fn(0) = a, fn(1<<16) = b, fn(0.5<<16) = (b-a)/2
	public final static int lerpFixed(int n, int a, int b){
		// Twiddling n into the 0-1 range (CPU doesn't have instruction to saturate)
		n = n < 0 ? 0 : n > (1<<16) ? 1<<16 : n;
		
	    // n is clamped to 0..1<<16 above; lerpFixed(32768, 0, 100<<16) returns 50<<16.
	    final int delta = b-a; 
	    return (((delta ^ n) & 0x80000000) != 0 ? -(int) ((long) -delta * n >> 16) : (int) ((long) delta * n >> 16)) + a;
	}
	
	public final static int sampleCurve(int x){
		// The integer part is masked to 0..255 and entry iA+1 is also read, so lookupTable needs
		// at least 257 entries to cover every input.
		final int iA = (x >> 16) & 0xFF;
		final int t = x & 0xFFFF;
		
		// The two neighbouring entries are weighted by 1-t and t, both in 16.16.
		final int v1 = (1<<16) - t;
		final int v2 = t;
				
		return (((lookupTable[iA] ^ v1) & 0x80000000) != 0 ? -(int) ((long) -lookupTable[iA] * v1 >> 16) : (int) ((long) lookupTable[iA] * v1 >> 16)) +
				(((lookupTable[iA+1] ^ v2) & 0x80000000) != 0 ? -(int) ((long) -lookupTable[iA+1] * v2 >> 16) : (int) ((long) lookupTable[iA+1] * v2 >> 16));
	}
	
    // Simple method for parsing a decimal number with no exponent
	public final static int parseFixed(String n){
    	// "1.25" gives r=125 and mul=100, so the result is (125<<16)/100 = 81920. A '-' anywhere
    	// negates, other non-digits are skipped, and with no digits after the point the value is
    	// treated as a plain integer.
    	boolean neg = false;
    	long r = 0;
    	int mul = 0;    	    	
    	
        for (int i = 0; i < n.length(); i++){            
        	final char ch = n.charAt(i);
        	
            if (ch == '.') mul = 1;    
            else if (ch == '-') neg = true;
            else if (ch < '0' || ch > '9') continue;
            else{
              r *= 10;
              mul *= 10;
              r += ch - '0';
            }
        }

        if (neg)
          r = -r;

        if (mul > 1)
          return (int) (((long) (int) r << 16) / mul);
        
        return ((int)r)<<16;
    }
}
