/*
 * Draws one line of text with a TextFont. setText upper-cases the text when the font requires it
 * and sizes bounds from the font. paint draws the text at the bounds position, limited by
 * GameCanvas.clipRect.
 */
package com.dorbeno.j2me.lib.text.label;

import com.dorbeno.j2me.lib.graphics.ClipState;
import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.text.TextFont;
import com.dorbeno.j2me.lib.text.item.Drawable;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Drawable {
	private TextFont font;
	private String text;
	private int spacing = 0;
	private boolean visible = true;

	public TextLabel(TextFont textFont, String text2) {
		this.font = textFont;
		setText(text2);
	}

	public TextLabel(TextFont textFont, String text2, int spacing2) {
		this.font = textFont;
		this.spacing = spacing2;
		setText(text2);
	}

	public final void setText(String text2) {
		if (this.font.upperCaseOnly) {
			this.text = TextFont.toUpperCaseText(text2);
		} else {
			this.text = text2;
		}
		this.bounds.width = this.font.measureSpaced(this.text, this.spacing);
		this.bounds.height = this.font.getTotalWidth();
	}

	public final void paint(Graphics g) {
		if (this.visible) {
			// When ClipState.clipDirty is set, the Graphics clip is widened to twice the screen
			// size and the flag is cleared, so later labels skip this reset.
			if (ClipState.clipDirty) {
				g.setClip(0, 0, GameCanvas.screenWidth << 1,
						GameCanvas.screenHeight << 1);
				ClipState.clipDirty = false;
			}
			this.font.drawSpacedText(g, this.text, this.bounds.x,
					this.bounds.y, GameCanvas.clipRect, this.spacing);
		}
	}
}
