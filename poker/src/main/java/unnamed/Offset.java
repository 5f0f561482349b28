/*
 * Holds a short origin pair and provides a helper that builds an int from four little-endian
 * stream bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class Offset {
    public short originX;
    public short originY;

    public Offset(int width, int height, int endX, int endY){
        this.originX = 0;
        this.originY = 0;
    }

    public Offset(){

    }

    /**
     * Reads four bytes lowest first; at end of stream read gives -1, masked to 0xFF.
     */
    public static int readLittleEndianInt(InputStream is){
        int i = 0;
        try{
            i = is.read() & 0xFF;
            i = i | (is.read() & 0xFF) << 8;
            i = i | (is.read() & 0xFF) << 16;
            // Bytes 0x01, 0x02, 0x03, 0x04 give 0x04030201.
            i = i | (is.read() & 0xFF) << 24;
            
        }catch(IOException e){
            // Only the exception's text is passed on, so the stack trace is not kept.
            throw new RuntimeException(e.toString());
        }
        
        return i;
    }
}
