/*
 * Keeps parallel lists of lines and their fonts: addText wraps text into lines, layout sums each
 * line's step into contentBounds.height, and scroll clamps a 16.16 position between zero and the
 * overflow of that height past the bounds. paint starts at bounds.y plus scrollY and draws only
 * the lines that overlap the bounds.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gui.Font;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text lines, each in its own Font, wrapped to the width of the bounds and scrolled
 * vertically (scroll takes 16.16 pixels). align 1 centres the lines.
 */
public class ScrollingTextPage extends InputState {
	public int align = 0;
	public int lineHeight = 0;
	public int scrollY = 0;
	/**
	 * The 16.16 position; scrollY holds its integer part.
	 */
	private int scrollPos = 0;
	public Rect contentBounds = new Rect(0, 0, 0, 0);
	private Vector lines = new Vector();
	private Vector fonts = new Vector();

	public final void clear() {
		lines.removeAllElements();
		fonts.removeAllElements();
		scrollPos = scrollY = 0;
		contentBounds.height = 0;
	}

	/** Splits the text at '\n' and wraps each part at spaces to the width of the bounds. */
	public final void addText(Font font, String text) {
		int start = 0;
		// After a trailing '\n', start equals the length, and the empty last part is not added.
		while (start <= text.length()) {
			int nl = text.indexOf('\n', start);
			String part = nl < 0 ? text.substring(start) : text.substring(start, nl);
			while (part.length() > 0 && font.stringWidth(part) > bounds.width) {
				int cut = part.length();
				// Backs cut off to just after a space whose text before it fits; for example, "ab
				// cd" with "ab" fitting gives cut 3 and the line "ab".
				while (cut > 0 && (part.charAt(cut - 1) != ' ' || font.stringWidth(part.substring(0, cut - 1)) > bounds.width))
					--cut;
				// With no such space, as many characters as fit are taken, and at least one, so
				// part always shortens.
				if (cut <= 1) {
					cut = 1;
					while (cut < part.length() && font.stringWidth(part.substring(0, cut + 1)) <= bounds.width)
						++cut;
				}
				addLine(font, part.substring(0, cut).trim());
				part = part.substring(cut);
			}
			if (nl < 0) {
				if (part.length() > 0)
					addLine(font, part);
				break;
			}
			addLine(font, part);
			start = nl + 1;
		}
		layout();
	}

	public final void addLine(Font font, String line) {
		lines.addElement(line);
		fonts.addElement(font);
	}

	public final boolean scroll(int delta) {
		// For example, 100 pixels of content in 60-pixel bounds give min -40<<16, while content
		// that fits gives 0.
		int min = -((contentBounds.height - bounds.height) << 16);
		if (min > 0)
			min = 0;
		scrollPos += delta;
		boolean moved = true;
		if (scrollPos < min) {
			scrollPos = min;
			moved = false;
		}
		if (scrollPos > 0) {
			scrollPos = 0;
			moved = false;
		}
		scrollY = scrollPos >> 16;
		return moved;
	}

	private int lineStep(Font font) {
		return lineHeight > 0 ? lineHeight : font.getHeight() + font.lineSpacing;
	}

	public void load() {
		scrollPos = scrollY = 0;
		layout();
	}

	public void layout() {
		int h = 0;
		for (int i = 0; i < lines.size(); ++i)
			h += lineStep((Font) fonts.elementAt(i));
		contentBounds.x = bounds.x;
		contentBounds.y = bounds.y;
		contentBounds.width = bounds.width;
		contentBounds.height = (short) h;
	}

	public void paint(Graphics g) {
		int y = bounds.y + scrollY;
		for (int i = 0; i < lines.size(); ++i) {
			Font font = (Font) fonts.elementAt(i);
			String line = (String) lines.elementAt(i);
			int x = bounds.x;
			if (align == 1)
				x += (bounds.width - font.stringWidth(line)) / 2;
			if (y + font.getHeight() > bounds.y && y < bounds.y + bounds.height)
				font.drawString(g, line, x, y, bounds);
			y += lineStep(font);
		}
	}
}
