package com.dorbeno.j2me.lib.ui.item;

import com.dorbeno.j2me.lib.ui.menu.Bounds;
import com.dorbeno.j2me.lib.ui.menu.Screen;
import com.dorbeno.j2me.lib.ui.text.TextItem;

/**
 * A menu line, written from its callers: built with a screen it opens that screen when chosen;
 * built with a flag it is chosen (true) or only shown, as a heading (false).
 */
public final class MenuItem {
	public TextItem label;
	public Screen target;
	public boolean selectable;
	public boolean hidden = false;
	/** A heading: no bar is drawn behind it. */
	public boolean plain;
	/** top is the line's y, bottom its height. */
	public Bounds bounds = new Bounds();

	public MenuItem(boolean selectable) {
		this.selectable = selectable;
		this.plain = !selectable;
	}

	public MenuItem(Screen target) {
		this.target = target;
		this.selectable = true;
	}
}
