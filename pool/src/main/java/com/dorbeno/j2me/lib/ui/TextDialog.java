/*
 * Collects appended (font, text) parts and, on each append or refresh, lays them all out again as
 * rows of (font, line) that fit the width less a 2-pixel margin on each side. The heights of the
 * rows, taken from getTotalWidth, add up to contentBounds.height. paint draws the rows from
 * bounds.y minus slideOffset, clipped to where bounds meets GameCanvas.clipRect, and scroll keeps
 * slideOffset between 0 and the height the content overflows by.
 */
package com.dorbeno.j2me.lib.ui;

import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.TextFont;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Written from its callers (SceneCanvas dialogs, DualPanel pages, GameScreen messages): a block
 * of text in one or more fonts, word-wrapped to its width and scrolled up by slideOffset pixels.
 * alignment bit 1 centres each line across, bit 2 centres the block down; lines is the least
 * number of lines the block is laid out for.
 */
public class TextDialog extends Widget {
	public int alignment = 0;
	public int lines = 0;
	public int slideOffset = 0;
	/**
	 * Same x, y and width as bounds; height is the laid-out text height, including any padding up
	 * to lines.
	 */
	public Rect contentBounds = new Rect(0, 0, 0, 0);

	/**
	 * Each element is Object[]{TextFont, String} as appended, kept so layout can rebuild rows from
	 * scratch.
	 */
	private Vector parts = new Vector();
	/**
	 * Wrapped, trimmed rows as Object[]{TextFont, String} in paint order; KillerResultTest reads
	 * this field by name through reflection.
	 */
	private Vector rows = new Vector();
	private Rect clip = new Rect(0, 0, 0, 0);

	public final void clear() {
		this.parts.removeAllElements();
		this.rows.removeAllElements();
		this.slideOffset = 0;
		// With height 0, scroll clamps slideOffset to 0 until text is appended again.
		this.contentBounds.height = 0;
	}

	public final void append(TextFont font, String text) {
		this.parts.addElement(new Object[] {font, text});
		this.layout();
	}

	public final void release() {
		this.clear();
	}

	/** Moves the text by step pixels (negative moves it up); false once it can move no further. */
	public final boolean scroll(int step) {
		int old = this.slideOffset;
		// Example: content 100 high in bounds 40 gives a limit of 60; offset 50 and step -20 gives
		// 70, clamped to 60, so it returns true; the same call again stays at 60 and returns
		// false.
		this.slideOffset = MathUtil.clamp(this.slideOffset - step, 0, MathUtil.max(0, this.contentBounds.height - this.bounds.height));
		return this.slideOffset != old;
	}

	public void layout() {
		this.rows.removeAllElements();
		int width = this.bounds.width - 4;
		int height = 0;
		// The unfinished line carries across parts, so two appends without '\n' join on one row,
		// which takes the font of the part that completes it.
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < this.parts.size(); i++) {
			Object[] part = (Object[])this.parts.elementAt(i);
			TextFont font = (TextFont)part[0];
			String text = (String)part[1];
			int start = 0;
			// A text ending in '\n' leaves an empty last piece, which adds nothing; "A\n\nB" gives
			// rows "A" and "", and "B" waits in line.
			while (start <= text.length()) {
				int end = text.indexOf('\n', start);
				boolean newLine = end != -1;
				String piece = text.substring(start, newLine ? end : text.length());
				height += this.wrap(font, piece, width, line, newLine);
				if (!newLine) {
					break;
				}
				start = end + 1;
			}
		}
		// Flushes the unfinished last line with the last part's font.
		if (line.length() > 0 && this.parts.size() > 0) {
			TextFont font = (TextFont)((Object[])this.parts.elementAt(this.parts.size() - 1))[0];
			this.rows.addElement(new Object[] {font, line.toString()});
			height += font.getTotalWidth();
		}
		// Adds height for missing rows without adding rows, so paint draws nothing there, but
		// scrolling and vertical centring count it.
		if (this.rows.size() < this.lines && this.parts.size() > 0) {
			TextFont font = (TextFont)((Object[])this.parts.elementAt(0))[0];
			height += (this.lines - this.rows.size()) * font.getTotalWidth();
		}
		this.contentBounds.x = this.bounds.x;
		this.contentBounds.y = this.bounds.y;
		this.contentBounds.width = this.bounds.width;
		this.contentBounds.height = (short)height;
	}

	// Adds the words of text to line, moving full lines to rows; returns the height added.
	private int wrap(TextFont font, String text, int width, StringBuffer line, boolean endLine) {
		int added = 0;
		int start = 0;
		while (start < text.length()) {
			int space = text.indexOf(' ', start);
			// Each word keeps its trailing space so the line has gaps; measurement and stored rows
			// are trimmed.
			String word = text.substring(start, space == -1 ? text.length() : space + 1);
			String joined = line.toString() + word;
			// Example: width 50, line "HELLO " and "HELLO WORLD" measuring 55 flushes "HELLO" and
			// starts "WORLD". A word wider than width still gets its own row, and width 0 or less
			// never wraps.
			if (line.length() > 0 && width > 0 && font.measureWidth(joined.trim()) > width) {
				this.rows.addElement(new Object[] {font, line.toString().trim()});
				added += font.getTotalWidth();
				line.setLength(0);
			}
			line.append(word);
			start += word.length();
		}
		// Flushes even an empty line, so consecutive '\n' give blank rows.
		if (endLine) {
			this.rows.addElement(new Object[] {font, line.toString().trim()});
			added += font.getTotalWidth();
			line.setLength(0);
		}
		return added;
	}

	public void paint(Graphics g) {
		this.clip.x = MathUtil.max(this.bounds.x, GameCanvas.clipRect.x);
		this.clip.y = MathUtil.max(this.bounds.y, GameCanvas.clipRect.y);
		this.clip.width = (short)(MathUtil.min(this.bounds.x + this.bounds.width, GameCanvas.clipRect.x + GameCanvas.clipRect.width) - this.clip.x);
		// If bounds and the canvas clip do not overlap, width or height is 0 or negative and every
		// row fails the test below.
		this.clip.height = (short)(MathUtil.min(this.bounds.y + this.bounds.height, GameCanvas.clipRect.y + GameCanvas.clipRect.height) - this.clip.y);
		int y = this.bounds.y - this.slideOffset;
		if ((this.alignment & 2) != 0 && this.contentBounds.height < this.bounds.height) {
			// Example: bounds 60 high and content 20 moves the text down 20.
			y += (this.bounds.height - this.contentBounds.height) / 2;
		}
		for (int i = 0; i < this.rows.size(); i++) {
			Object[] row = (Object[])this.rows.elementAt(i);
			TextFont font = (TextFont)row[0];
			String text = (String)row[1];
			int x = this.bounds.x + 2;
			if ((this.alignment & 1) != 0) {
				// Centring spans the whole width, ignoring the 2-pixel margin.
				x = this.bounds.x + (this.bounds.width - font.measureWidth(text)) / 2;
			}
			// Rows fully outside the clip are skipped but still move y on.
			if (y + font.getTotalWidth() > this.clip.y && y < this.clip.y + this.clip.height) {
				font.drawText(g, text, x, y, this.clip);
			}
			y += font.getTotalWidth();
		}
	}

	public void update() {
	}

	public void refresh() {
		this.layout();
	}

	public void reset() {
		this.slideOffset = 0;
	}
}
