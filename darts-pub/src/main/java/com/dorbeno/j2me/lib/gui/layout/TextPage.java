package com.dorbeno.j2me.lib.gui.layout;

import javax.microedition.lcdui.Graphics;

/**
 * A page of text (textArea) filling the bounds; the menu scrolls it with up/down.
 */
public final class TextPage extends InputState {
	public ScrollingTextPage textArea = new ScrollingTextPage();

	public final void load() {
		layout();
		textArea.load();
	}

	public final void layout() {
		textArea.bounds.x = bounds.x;
		textArea.bounds.y = bounds.y;
		textArea.bounds.width = bounds.width;
		textArea.bounds.height = bounds.height;
		textArea.layout();
	}

	public final void paint(Graphics g) {
		textArea.paint(g);
	}
}
