/*
 * Holds a rectangle as four short fields, plus a helper that builds a 32-bit int from four
 * little-endian stream bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class Rect {
    public short x, y, width, height;

    public Rect(int left, int top, int width, int height) {
        // Each int is narrowed to short, keeping only its low 16 bits.
        this.y = (short) top;
        this.x = (short) left;
        this.width = (short) width;
        this.height = (short) height;
    }

    public Rect() {
    } 

    public static int readLittleEndianInt(InputStream data) {
    int result = 0;
    try {
        // The first byte read is least significant, so bytes 01 02 03 04 give 0x04030201.
        result = data.read() & 0xFF;
        result |= (data.read() & 0xFF) << 8;
        result |= (data.read() & 0xFF) << 16;
        result |= (data.read() & 0xFF) << 24;
    } catch (IOException e) {
        // On a read error the bytes read so far are returned.
    }
    return result;
    }
}
