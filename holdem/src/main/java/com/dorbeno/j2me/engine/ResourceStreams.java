/*
 * Opens a resource bundled with the MIDlet and skips forward offset times, each time by the byte
 * count that StreamUtil.streamLength reports. On any failure it closes the stream, runs the
 * garbage collector and returns null.
 */
package com.dorbeno.j2me.engine;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class ResourceStreams
{
    public static InputStream openStream(String resourcePath, int offset, MIDlet midlet)
    {
        InputStream stream = null;

        try
        {
            stream = midlet.getClass().getResourceAsStream(resourcePath);
            StreamUtil.streamLength(stream);

            for (int i = 0; i < offset; i++)
            {
                long totalLength = StreamUtil.streamLength(stream);

                for (long remaining = totalLength; remaining > 0;)
                {
                    // skip can move fewer bytes than asked, so it repeats until the count is used
                    // up.
                    remaining -= stream.skip(remaining);
                }
            }

            return stream;
        }
        catch (Exception e)
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception ignored)
                {
                }
            }

            System.gc();
            return null;
        }
    }
}
