/*
 * Draws one GlyphSheet frame at its bounds, which are sized to that frame, clipped to a copy of
 * Screen2.clipRect taken on every render. When scrollTile is not -1, that tile is first drawn
 * twice, one tile width apart, at a 16.16 offset advanced by 80 times Application.fp_deltatime.
 * This gives a wrapping strip beneath the main frame.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class StatusIcon extends Layer {
	public int frameIndex = 0;
	private int scrollTile = -1;
	private GlyphSheet sheet;
	private int scrollOffset = 0;

	public StatusIcon(GlyphSheet ss, int ff) {
		sheet = ss;
		frameIndex = ff;
		bounds.width = sheet.frameWidth(frameIndex);
		bounds.height = sheet.frameHeight(frameIndex);
	}

	/**
	 * Shared by all instances and refilled on each render before drawing.
	 */
	private static int[] clipBounds = new int[4];

	public final void render(Graphics g) {
		clipBounds[0] = Screen2.clipRect.x;
		clipBounds[1] = Screen2.clipRect.y;
		clipBounds[2] = Screen2.clipRect.width;
		clipBounds[3] = Screen2.clipRect.height;
		if (scrollTile != -1) {
			short tw = sheet.frameWidth(scrollTile);
			scrollOffset += 80 * Application.fp_deltatime;
			// Wraps the offset into 0..tw<<16 by adding or subtracting one tile width plus one
			// unit. Example: tw 32 and offset 33<<16 wrap to 65535, so the copies draw at +0 and
			// -32.
			while (scrollOffset < 0)
				scrollOffset += (tw < 0 ? -(-tw << 16) : tw << 16) + 1;
			while (scrollOffset > (tw < 0 ? -(-tw << 16) : tw << 16))
				scrollOffset -= (tw < 0 ? -(-tw << 16) : tw << 16) + 1;
			sheet.drawGlyph(g, scrollTile, bounds.x + (scrollOffset >= 0 ? (scrollOffset >> 16) : -(-scrollOffset >> 16)),
					bounds.y, clipBounds);
			sheet.drawGlyph(g, scrollTile,
					bounds.x + (scrollOffset >= 0 ? (scrollOffset >> 16) : -(-scrollOffset >> 16)) - tw, bounds.y, clipBounds);
		}
		sheet.drawGlyph(g, frameIndex, bounds.x, bounds.y, clipBounds);
	}
}
