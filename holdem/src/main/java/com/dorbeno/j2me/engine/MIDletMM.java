/*
 * MIDlet entry point that creates a Device canvas and forwards start and pause to it. Its static
 * instance gives readResource a class for loading bundled resources.
 */
package com.dorbeno.j2me.engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class MIDletMM extends MIDlet {
	
	public static Device  canvas = null;		
	
	public static MIDletMM instance = null;
	
	public MIDletMM () {
		instance = this;
		canvas = new Device(this);
	}

	public void startApp() {
		canvas.resume();
	}

	public void pauseApp() {
		canvas.pause();
		notifyPaused();
	}

	/**
	 * Sets the canvas to be collected only when a canvas exists, then signals the platform that
	 * the MIDlet is finished.
	 */
	public void destroyApp(boolean unconditional) {
		if (canvas != null)
			Device.collectGarbage();

		System.gc();
		notifyDestroyed();
	}

	/** Repaints at once while the table loads (PokerGame sets loading). */
	public void refresh() {
		canvas.requestRepaint();
	}

	/**
	 * Copies a bundled resource byte by byte into an array. Any failure returns null, including a
	 * missing resource, whose null stream fails on the first read.
	 */
	public static byte[] readResource(String fname) {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			InputStream myInput = instance.getClass().getResourceAsStream(fname);
			int c;
			while ((c = myInput.read()) != -1)
				byteStream.write(c);
			
			myInput.close();
			return byteStream.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

}
