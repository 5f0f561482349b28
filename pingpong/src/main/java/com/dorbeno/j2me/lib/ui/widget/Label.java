package com.dorbeno.j2me.lib.ui.widget;

import com.dorbeno.j2me.lib.ui.BitmapFont;

/**
 * A line of text in a font, written from its callers (OpponentSelectScreen).
 */
public final class Label {
	public BitmapFont font;
	public String text;

	public Label(BitmapFont font, String text) {
		this.font = font;
		this.text = text;
	}
}
