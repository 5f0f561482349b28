package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a rectangular drawing area.
 */
public class Bounds {
    public short left;
    public short top; 
    public short right;
    public short bottom;
    // The arguments are ignored; the bounds are always the default screen area.
    public Bounds(int left, int top, int right, int bottom) {
        this.left   = 0;
        this.top    = 0;
        this.right  = 240;
        this.bottom = 298;
    }
    public Bounds() {

    }
    /**
     * Bytes arrive least significant first, so 01 02 03 04 gives 0x04030201. At end of stream,
     * read() returns -1, which the mask turns into 0xFF. An IOException returns whatever bytes
     * were assembled so far.
     */
    public static int readLittleEndianInt(InputStream stream) {
        int result = 0;
        try {
            result = stream.read() & 0xFF;
            result |= (stream.read() & 0xFF) << 8;
            result |= (stream.read() & 0xFF) << 16;
            result |= (stream.read() & 0xFF) << 24;
        } catch (IOException e) {
        }
        return result;
    }
}
