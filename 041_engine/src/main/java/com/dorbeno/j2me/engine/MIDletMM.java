/*
 * Drives the MIDlet lifecycle around one static canvas built in the constructor, and loads bundled
 * resources as byte arrays through the instance that this constructor records.
 */
package com.dorbeno.j2me.engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletMM extends MIDlet
{
    private static MIDletMM instance;
    public static n        canvas;
    
    public MIDletMM()
    {
        instance = this; 
        
        canvas   = new n(this);
    }    
    
    public void startApp() 
    {
        canvas.a();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() 
    {
        canvas.b();
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) 
    {
        // Skips the static call when construction never produced a canvas.
        if (canvas != null) { n.c(); }
        System.gc();
        notifyDestroyed();
    }
    
    public static byte[] readResource(String res)
    {
        try
        {
            ByteArrayOutputStream outStream;
            InputStream inStream;
            byte[] data;
            int ch;

            outStream = new ByteArrayOutputStream();
            // A missing resource gives a null stream, so the read below throws and the method
            // returns null, as it does for any read error.
            inStream = instance.getClass().getResourceAsStream( res );

            while ((ch = inStream.read()) != -1) { outStream.write(ch); }
            inStream.close();

            data = outStream.toByteArray();
            
            return data;
            
        } catch ( Exception e ) {
            
            return null;
        }
    }
}
