package com.dorbeno.j2me.lib.ui.menu;

import com.dorbeno.j2me.lib.ui.item.MenuItem;

/**
 * Told by a Menu when it is shown and when an item is chosen; written from its caller
 * (MatchScreen's pause menu).
 */
public interface MenuListener {
	void setupScreen(Screen screen);

	void onItemSelected(Screen screen, MenuItem item);
}
