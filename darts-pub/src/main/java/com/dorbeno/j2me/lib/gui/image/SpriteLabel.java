package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.control.Control;

import javax.microedition.lcdui.Graphics;

/**
 * A frame of a sprite, with an optional frame of a second sprite drawn over it, sized to the
 * first frame.
 */
public final class SpriteLabel extends Control {
	public Sprite sprite;
	public int frame = 0;
	public Sprite overlay;
	public int overlayFrame = 0;

	public SpriteLabel(Sprite sprite, int frame) {
		this(sprite, frame, null, -1);
	}

	public SpriteLabel(Sprite sprite, int frame, Sprite overlay, int overlayFrame) {
		this.sprite = sprite;
		this.frame = frame;
		bounds.width = sprite.getWidth2(frame);
		bounds.height = sprite.getHeight2(frame);
		this.overlay = overlay;
		this.overlayFrame = overlayFrame;
	}

	public final void paint(Graphics g) {
		sprite.draw(g, frame, bounds.x, bounds.y);
		if (overlay != null && overlayFrame >= 0 && overlayFrame < overlay.frameCount)
			overlay.draw(g, overlayFrame, bounds.x, bounds.y);
	}
}
