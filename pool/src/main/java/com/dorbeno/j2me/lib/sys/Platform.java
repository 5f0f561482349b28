package com.dorbeno.j2me.lib.sys;

/**
 * Written from its caller (GameApp): the handset set-up run once at start, before any screen.
 * MicroEmulator needs no handset-specific set-up, so it only frees memory for the load.
 */
public class Platform {
	public static void init() {
		System.gc();
	}
}
