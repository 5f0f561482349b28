/*
 * Draws a frame of a base GlyphSheet and an optional overlay centred on a Node, and gives the base
 * frame's box; frame count comes from the base sheet, or 1 without one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BrushSet  {

	public GlyphSheet	base;
	public GlyphSheet	overlay;
	public int		frameCount;


	public BrushSet() {}

	public BrushSet(GlyphSheet seq) {
		setImage(seq);
	}

	private void setImage(GlyphSheet seq) {
		if (seq != null) {
			base		= seq;
			frameCount	= seq.frameCount;
		} else {
			System.out.println("brushset has null ImageSequence");
			base		= null;
			frameCount	= 1;
		}
	}


	public final void draw(Graphics g, int frame, Node cursor, int viewportX, int viewportY, boolean bDrawOverlay, boolean bFlip) {
		int x;
		int y;
		if (base != null) {
			// Halving centres the frame: node (100, 50), a 32x20 frame and a zero viewport give a
			// top-left of (84, 40).
			x = viewportX + cursor.absoluteX - (base.frameWidth(frame) >> 1);
			y = viewportY + cursor.absoluteY - (base.frameHeight(frame) >> 1);
			// draw the frame
			if (bFlip) base.drawFrame(g, frame, x, y, 2);
			else base.drawFrame(g, frame, x, y);
		}
		if ((overlay != null) && (bDrawOverlay) ) {
			// The overlay is centred with its own frame size, so sheets of differing sizes still
			// share a centre.
			x = viewportX + cursor.absoluteX - (overlay.frameWidth(frame) >> 1);
			y = viewportY + cursor.absoluteY - (overlay.frameHeight(frame) >> 1);
			// draw the frame
			if (bFlip) overlay.drawFrame(g, frame, x, y, 2);
			else overlay.drawFrame(g, frame, x, y);
		}
	}


	public final void getBounds(Node cursor, int frame, int[] bounds) {
		// Gives x, y, width, height of the base frame only, in node coordinates without the
		// viewport offset.
		bounds[0] = cursor.absoluteX - (base.frameWidth(frame) >> 1);
		bounds[1] = cursor.absoluteY - (base.frameHeight(frame) >> 1);
		bounds[2] = base.frameWidth(frame);
		bounds[3] = base.frameHeight(frame);
		return;
	}

}
