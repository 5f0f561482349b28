/*
 * Runs the game as a MIDlet. The constructor keeps the instance and creates the single GameCanvas.
 * startApp resumes the canvas and shows it, pauseApp pauses it before reporting the pause, and
 * destroyApp releases canvas resources before reporting destruction. The static instance lets
 * readResource load JAR resources from static code.
 */
package com.dorbeno.j2me.engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletMM extends MIDlet {

    private static MIDletMM instance; // singleton instance for static methods
    public static GameCanvas canvas;

  public MIDletMM()
  {
    instance = this;
    canvas = new GameCanvas(this);
  }

  public void startApp() {
    canvas.resume();
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void pauseApp() {
    canvas.pause();
    notifyPaused();
  }

  public void destroyApp(boolean unconditional) {
    if (canvas != null) GameCanvas.collectGarbage();
    System.gc();
    notifyDestroyed();
  }

  /**
   * Reads an entire JAR resource into a byte array.
   */
  public static byte[] readResource(String name) {
    try {
      ByteArrayOutputStream out2 = new ByteArrayOutputStream();
      InputStream is = instance.getClass().getResourceAsStream(name);
      int oneb;
      // Copies the stream one byte at a time until read returns -1. Any exception, including the
      // one a missing resource's null stream causes, yields null.
      while ((oneb = is.read()) != -1)
        out2.write(oneb);
      is.close();
      return out2.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

}
