/*
 * Keeps the bounds the size of its text in its Font and paints the text clipped to them.
 */
package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.Control;

import javax.microedition.lcdui.Graphics;

/**
 * A line of text in a Font, sized to the text.
 */
public final class TextLabel extends Control {
	public Font font;
	public String text;

	public TextLabel(Font font, String text) {
		// The font must be set before setText, which measures with it.
		this.font = font;
		setText(text);
	}

	public final void setText(String text) {
		this.text = text;
		bounds.width = font.stringWidth(text);
		bounds.height = font.getHeight();
	}

	public final void paint(Graphics g) {
		font.drawString(g, text, bounds.x, bounds.y, bounds);
	}
}
