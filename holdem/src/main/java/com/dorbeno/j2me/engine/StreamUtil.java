package com.dorbeno.j2me.engine;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers of the text loader (TextUtil, ResourceStreams). Written from their calls; no part
 * holds the class. A length is a 4-byte big-endian int read from the stream, so a text file holds
 * a 4-byte header, then each section's length before the section it skips (see the README).
 */
public final class StreamUtil {

    public static void checkOpen(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException("no stream");
        }
    }

    public static long streamLength(InputStream stream) throws IOException {
        long length = 0;
        for (int i = 0; i < 4; i++) {
            int b = stream.read();
            if (b < 0) {
                throw new IOException("end of stream");
            }
            length = (length << 8) | b;
        }
        return length;
    }
}
