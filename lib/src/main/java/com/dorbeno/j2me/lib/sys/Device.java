package com.dorbeno.j2me.lib.sys;

/**
 * The handset the application runs on; init() is called once at start, before the first screen.
 */
public final class Device {

	/** The platform name the handset reports, or null if it reports none. */
	public static String platform = null;

	public static void init() {
		platform = System.getProperty("microedition.platform");
	}
}
