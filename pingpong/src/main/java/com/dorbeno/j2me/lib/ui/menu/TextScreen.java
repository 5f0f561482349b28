package com.dorbeno.j2me.lib.ui.menu;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.ui.BitmapFont;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text runs, each in its own font, wrapped at word breaks to the screen's width.
 * Written from its callers (GameMenuScreen: credits, dialogs, help pages). offset is the scroll
 * in 16.16 pixels (0 or less); area.bottom is the height of the wrapped text; align 1 centres the
 * lines, 3 centres the block vertically too.
 */
public class TextScreen extends Screen {
	public int align = 0;
	public int offset = 0;
	public Bounds area = new Bounds();
	private final Vector fonts = new Vector();
	private final Vector runs = new Vector();
	private final Vector lines = new Vector();
	private final Vector lineFonts = new Vector();

	public final void clear() {
		fonts.removeAllElements();
		runs.removeAllElements();
		lines.removeAllElements();
		lineFonts.removeAllElements();
		offset = 0;
		area.bottom = 0;
	}

	public final void add(BitmapFont font, String text) {
		fonts.addElement(font);
		runs.addElement(text);
		finish();
	}

	/** Wraps the runs into lines. */
	public final void finish() {
		lines.removeAllElements();
		lineFonts.removeAllElements();
		int width = bounds.right > 0 ? bounds.right : GameCore.screenWidth;
		String line = "";
		BitmapFont lineFont = null;
		int height = 0;
		for (int r = 0; r < runs.size(); r++) {
			BitmapFont font = (BitmapFont) fonts.elementAt(r);
			String text = (String) runs.elementAt(r);
			int i = 0;
			while (i <= text.length()) {
				int end = i;
				while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') end++;
				String word = text.substring(i, end);
				String tried = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && font.stringWidth(tried) > width) {
					height += addLine(line, lineFont);
					tried = word;
				}
				line = tried;
				lineFont = font;
				if (end < text.length() && text.charAt(end) == '\n') {
					height += addLine(line, lineFont);
					line = "";
				}
				i = end + 1;
			}
		}
		if (line.length() > 0) height += addLine(line, lineFont);
		area.top = bounds.top;
		area.bottom = (short) height;
	}

	private int addLine(String line, BitmapFont font) {
		lines.addElement(line);
		lineFonts.addElement(font);
		return font.getHeight();
	}

	/**
	 * Moves the text by by (16.16 pixels, positive down) between its start and its end; false once
	 * the end is reached scrolling up.
	 */
	public final boolean scrollBy(int by) {
		offset += by;
		if (offset > 0) offset = 0;
		int end = -((area.bottom - bounds.bottom) << 16);
		if (end > 0) end = 0;
		if (offset < end) {
			offset = end;
			return false;
		}
		return true;
	}

	public void paint(Graphics g) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
		int y = bounds.top + (offset >> 16);
		if (align == 3 && area.bottom < bounds.bottom) y += (bounds.bottom - area.bottom) / 2;
		for (int i = 0; i < lines.size(); i++) {
			BitmapFont font = (BitmapFont) lineFonts.elementAt(i);
			String line = (String) lines.elementAt(i);
			int x = bounds.left;
			if (align != 0) x += (bounds.right - font.stringWidth(line)) / 2;
			font.drawString(g, line, x, y, null);
			y += font.getHeight();
		}
		g.setClip(cx, cy, cw, ch);
	}
}
