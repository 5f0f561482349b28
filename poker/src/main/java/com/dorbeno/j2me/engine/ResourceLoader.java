package com.dorbeno.j2me.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import unnamed.Offset;

/**
 * Reads one entry from a packed resource file: a leading header int, then length-prefixed entries
 * in order.
 */
public final class ResourceLoader
{
    public static InputStream loadResource(String resourcePath, int resourceIndex, MIDlet game)
    {
        InputStream stream = null;
        try
        {
            // initialise a new resource InputStream
            stream = game.getClass().getResourceAsStream( resourcePath );

            // read and discard the leading header value
            Offset.readLittleEndianInt( stream );

            // skip the resources stored before the requested index
            for( int i = 0; i < resourceIndex; i++ )
            {
                // bytes remaining to be skipped
                long len = Offset.readLittleEndianInt( stream );

                // skip() may skip fewer bytes than asked, so loop until the whole entry length is
                // consumed.
                while( len > 0 )
                {
                    long skipped = stream.skip( len );
                    if( skipped <= 0 )
                    {
                        if( stream.read() < 0 )
                        {
                            throw new IOException();
                        }
                        skipped = 1;
                    }
                    len -= skipped;
                }
            }

            // return InputStream positioned at the requested resource
            return stream;
        }
        catch(Exception ex)
        {
            // Any failure, including a missing resource or a short file, yields null; callers must
            // check for it.
            if( stream != null )
            {
                try
                {
                    stream.close();
                }
                catch(IOException closeEx)
                {
                }
            }
            System.gc();
            return null;
        }
    }
}
