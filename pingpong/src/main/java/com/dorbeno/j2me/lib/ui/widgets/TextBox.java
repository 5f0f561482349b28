package com.dorbeno.j2me.lib.ui.widgets;

import com.dorbeno.j2me.lib.canvas.Rect;
import com.dorbeno.j2me.lib.ui.BitmapFont;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A panel of centred text lines on a dark box, written from its callers (MatchScreen's score and
 * message panels): addText adds runs ("\n" breaks lines), layout measures them into
 * contentBounds, paint draws them inside bounds.
 */
public final class TextBox {
	public Rect bounds = new Rect(0, 0, 0, 0);
	public Rect contentBounds = new Rect(0, 0, 0, 0);
	public int padding = 0;
	public int lineHeight = 0;
	/** The lines, one String each, with their fonts in fonts. */
	public Vector items = new Vector();
	private Vector fonts = new Vector();

	public final void clear() {
		items.removeAllElements();
		fonts.removeAllElements();
	}

	public final void addText(BitmapFont font, String text) {
		int start = 0;
		while (true) {
			int end = text.indexOf('\n', start);
			String line = end < 0 ? text.substring(start) : text.substring(start, end);
			if (line.length() > 0 || end >= 0) {
				items.addElement(line);
				fonts.addElement(font);
			}
			if (end < 0) break;
			start = end + 1;
		}
	}

	public final void layout() {
		int w = 0;
		for (int i = 0; i < items.size(); i++) {
			int lw = ((BitmapFont) fonts.elementAt(i)).stringWidth((String) items.elementAt(i));
			if (lw > w) w = lw;
		}
		contentBounds.width = (short) (w + padding * 2);
		contentBounds.height = (short) (items.size() * lineHeight + padding * 2);
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		int y = bounds.y + padding;
		for (int i = 0; i < items.size(); i++) {
			BitmapFont font = (BitmapFont) fonts.elementAt(i);
			String line = (String) items.elementAt(i);
			font.drawString(g, line, bounds.x + (bounds.width - font.stringWidth(line)) / 2, y, null);
			y += lineHeight;
		}
	}
}
