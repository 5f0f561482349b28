/*
 * Holds public header fields and a helper that builds a 32-bit integer from four stream bytes,
 * least significant byte first.
 */
package com.dorbeno.j2me.engine;

import java.io.IOException;
import java.io.InputStream;

public class DataHeader {

	public byte flags;
	public short count;
	public short values[];
	public byte extra[];
	public String name;
	public byte data[];

	public DataHeader() {
	}

	public DataHeader(StreamSource stream) {
	}

    // reads a little-endian 32-bit integer
    public static int readInt(InputStream in) {
        int i = 0;
        try {
            // Each byte is masked to 0..255 before shifting; for bytes 0x01, 0x02, 0x00, 0x00 the
            // result is 0x0201, which is 513.
            i = in.read() & 0xFF;
            i |= (in.read() & 0xFF) << 8;
            i |= (in.read() & 0xFF) << 16;
            i |= (in.read() & 0xFF) << 24;
        } catch (IOException io) {
        }
        return i;
    }

}
