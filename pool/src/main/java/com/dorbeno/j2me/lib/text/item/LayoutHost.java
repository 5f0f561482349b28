package com.dorbeno.j2me.lib.text.item;

import com.dorbeno.j2me.lib.ui.Widget;

/**
 * Written from its callers: what screens and menu items report to (SceneCanvas, GameScreen).
 */
public interface LayoutHost {
	void onItemAction(Widget screen, Item item);
}
