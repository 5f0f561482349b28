package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gui.layout.InputState;

/**
 * Receives the menu events of a panel: an item chosen, and a panel to open (or close).
 */
public interface ControlListener {
	void onItemSelected(InputState panel, MenuItem item);

	void forwardEvent(InputState panel, boolean push);
}
