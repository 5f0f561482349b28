package com.dorbeno.j2me.lib.ui.text;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.ui.BitmapFont;

import javax.microedition.lcdui.Graphics;

/**
 * A label of text in one font, written from its callers (menu item labels).
 */
public final class TextItem {
	public BitmapFont font;
	public String text;

	public TextItem(BitmapFont font, String text) {
		this.font = font;
		this.text = text;
	}

	public final int getWidth() {
		return font.stringWidth(text);
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final void draw(Graphics g, int x, int y) {
		font.drawString(g, text, x, y, GameCore.clip);
	}
}
