package com.dorbeno.j2me.lib.ui.menu;

/**
 * A left/right value chooser, written from its one caller (GameMenuScreen's settings line, which
 * calls it on no instance).
 */
public final class Selector {
	public int value;
	public int count;

	/** direction 1 steps back, 2 forward, wrapping. */
	public final void navigate(int axis, int direction) {
		if (count <= 0) return;
		if (direction == 1) value = (value + count - 1) % count;
		if (direction == 2) value = (value + 1) % count;
	}
}
