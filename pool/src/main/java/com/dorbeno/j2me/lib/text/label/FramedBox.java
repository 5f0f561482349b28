/*
 * Paints one sheet glyph inside a frame: a black rectangle offset 2 pixels down and right as a
 * shadow, the glyph at (x+1, y+1), then a white one-pixel outline. Without a clip array it resets
 * the clip to twice the screen size whenever ClipState.clipDirty is set. With one, it applies that
 * clip and marks the flag dirty. paint() always passes the current GameCanvas clip, so instances
 * take the clipped path.
 */
package com.dorbeno.j2me.lib.text.label;

import com.dorbeno.j2me.lib.graphics.ClipState;
import com.dorbeno.j2me.lib.graphics.GameCanvas;

import javax.microedition.lcdui.Graphics;

public final class FramedBox extends ScrollingLabel {
	public FramedBox(ClipState font2, int textIndex) {
		super(font2, textIndex);
	}

	public static void paintBox(Graphics g, ClipState font, int index, int x,
			int y, int[] clip) {
		if (clip == null) {
			// The flag is tested again after the glyph is drawn, so the outline gets the full clip
			// whenever the flag is set at that point.
			if (ClipState.clipDirty) {
				g.setClip(0, 0, GameCanvas.screenWidth << 1,
						GameCanvas.screenHeight << 1);
				ClipState.clipDirty = false;
			}
			g.setColor(0);
			// Example: a glyph 10 wide gives a shadow spanning x+2 to x+13, against an outline
			// spanning x to x+11. The shadow therefore shows 2 pixels past the outline on the
			// right and bottom.
			g.fillRect(x + 2, y + 2, font.getWidth2(index) + 2,
					font.getHeight2(index) + 2);
			font.draw(g, index, x + 1, y + 1);
			if (ClipState.clipDirty) {
				g.setClip(0, 0, GameCanvas.screenWidth << 1,
						GameCanvas.screenHeight << 1);
				ClipState.clipDirty = false;
			}
			// 16777215 is 0xFFFFFF, white.
			g.setColor(16777215);
			g.drawRect(x, y, font.getWidth2(index) + 1,
					font.getHeight2(index) + 1);
			return;
		}
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		ClipState.clipDirty = true;
		g.setColor(0);
		g.fillRect(x + 2, y + 2, font.getWidth2(index) + 2,
				font.getHeight2(index) + 2);
		font.drawInRect(g, index, x + 1, y + 1, clip);
		// The clip is re-applied after drawing the glyph, before the outline is drawn.
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		ClipState.clipDirty = true;
		g.setColor(16777215);
		g.drawRect(x, y, font.getWidth2(index) + 1, font.getHeight2(index)
				+ 1);
	}

	public final void paint(Graphics g) {
		// Uses the static clipBuffer shared with every ScrollingLabel, refilled on each paint.
		clipBuffer[0] = GameCanvas.clipRect.x;
		clipBuffer[1] = GameCanvas.clipRect.y;
		clipBuffer[2] = GameCanvas.clipRect.width;
		clipBuffer[3] = GameCanvas.clipRect.height;
		paintBox(g, this.font, this.index, this.bounds.x, this.bounds.y,
				clipBuffer);
	}
}
