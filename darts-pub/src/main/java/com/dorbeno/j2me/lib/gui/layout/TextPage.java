/*
 * Places a text area and a narrow scroll bar side by side inside the page's bounds, and paints the
 * text first, then the bar. load runs layout before the text area's own load.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.control.ScrollBar;

import javax.microedition.lcdui.Graphics;

/**
 * A page of text (textArea) with a scroll bar at its right edge; the menu scrolls it with up/down.
 */
public final class TextPage extends InputState {
	public ScrollingTextPage textArea = new ScrollingTextPage();
	public ScrollBar scrollBar = new ScrollBar(0);

	public final void load() {
		layout();
		textArea.load();
	}

	public final void layout() {
		int barWidth = ScaledCanvas.toScreenX(4);
		textArea.bounds.x = bounds.x;
		textArea.bounds.y = bounds.y;
		// For a 240 px page with 8 px bars, the text gets 224 px and the bar starts at x + 232,
		// leaving one bar width of gap.
		textArea.bounds.width = (short) (bounds.width - barWidth * 2);
		textArea.bounds.height = bounds.height;
		textArea.layout();
		scrollBar.clipRect.x0 = (short) (bounds.x + bounds.width - barWidth);
		scrollBar.clipRect.y0 = bounds.y;
		scrollBar.clipRect.w = (short) barWidth;
		scrollBar.clipRect.h = bounds.height;
		// This reads contentBounds after textArea.layout() above, so that call must come first.
		scrollBar.iTotal = textArea.contentBounds.height;
		scrollBar.iSize = bounds.height;
	}

	public final void paint(Graphics g) {
		textArea.paint(g);
		scrollBar.paint(g);
	}
}
