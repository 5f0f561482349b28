/*
 * Drawable that shows one sheet glyph at its bounds, sized to that glyph on construction. An
 * optional second glyph, scrollIndex, with -1 meaning none, scrolls sideways under it. Each paint
 * advances a 16.16 fixed-point offset by the frame's tick budget and wraps it to the scrolling
 * glyph's width. It then draws that glyph twice, one width apart, so the band looks continuous.
 * The main glyph is drawn last, on top.
 */
package com.dorbeno.j2me.lib.text.label;

import com.dorbeno.j2me.lib.graphics.ClipState;
import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.item.Drawable;

import javax.microedition.lcdui.Graphics;

public class ScrollingLabel extends Drawable {
	public int index = 0;
	private int scrollIndex = -1;
	public ClipState font;
	private int scrollOffset = 0;
	/**
	 * Static and shared with FramedBox; it is overwritten at the start of every paint.
	 */
	protected static int[] clipBuffer = new int[4];

	public ScrollingLabel(ClipState font2, int textIndex) {
		this.font = font2;
		this.index = textIndex;
		this.bounds.width = this.font.getWidth2(this.index);
		this.bounds.height = this.font.getHeight2(this.index);
	}

	public void paint(Graphics g) {
		clipBuffer[0] = GameCanvas.clipRect.x;
		clipBuffer[1] = GameCanvas.clipRect.y;
		clipBuffer[2] = GameCanvas.clipRect.width;
		clipBuffer[3] = GameCanvas.clipRect.height;
		if (this.scrollIndex != -1) {
			// The scroll offset is kept in 16.16 fixed point and wrapped to the glyph width.
			short textWidth = this.font.getWidth2(this.scrollIndex);
			// 80 fixed-point units per tick-budget unit; 65536 units make one pixel.
			this.scrollOffset += Application.tickBudget * 80;
			while (this.scrollOffset < 0) {
				this.scrollOffset += (textWidth < 0 ? -(-textWidth << 16)
						: textWidth << 16) + 1;
			}
			// Example: a width of 20 gives a limit of 1310720. An offset of 1310800 loses 1310721
			// and becomes 79, just under one pixel.
			while (this.scrollOffset > (textWidth < 0 ? -(-textWidth << 16)
					: textWidth << 16)) {
				this.scrollOffset -= (textWidth < 0 ? -(-textWidth << 16)
						: textWidth << 16) + 1;
			}
			this.font.drawInRect(g, this.scrollIndex, (this.bounds.x)
					+ (this.scrollOffset < 0 ? -(-this.scrollOffset >> 16)
							: this.scrollOffset >> 16), this.bounds.y,
					clipBuffer);
			// The second copy sits one width to the left, filling the gap the first copy leaves as
			// it moves right.
			this.font.drawInRect(g, this.scrollIndex, (this.bounds.x)
					+ (this.scrollOffset < 0 ? -(-this.scrollOffset >> 16)
							: this.scrollOffset >> 16)
					+ -textWidth, this.bounds.y, clipBuffer);
		}
		this.font.drawInRect(g, this.index, this.bounds.x, this.bounds.y,
				clipBuffer);
	}
}
