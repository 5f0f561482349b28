/*
 * Insets a ScrollingTextPage by four pixels on each side of its own bounds and paints it.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gui.control.Control;

import javax.microedition.lcdui.Graphics;

/**
 * A text block inside a margin of the bounds.
 */
public final class MessageBox extends Control {
	public ScrollingTextPage text = new ScrollingTextPage();

	public final void layout() {
		text.bounds.x = (short) (bounds.x + 4);
		text.bounds.y = (short) (bounds.y + 4);
		text.bounds.width = (short) (bounds.width - 8);
		text.bounds.height = (short) (bounds.height - 8);
		// Layout must run again after the bounds change, since the text's contentBounds follow
		// them only then.
		text.layout();
	}

	public final void paint(Graphics g) {
		text.paint(g);
	}
}
