package com.dorbeno.j2me.lib.ui.text;

import com.dorbeno.j2me.lib.canvas.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of a sprite as a drawable item, written from its callers (GameMenuScreen).
 */
public final class ImageFrame {
	public Sprite sprite;
	public int frame;

	public ImageFrame(Sprite sprite, int frame) {
		this.sprite = sprite;
		this.frame = frame;
	}

	public final void draw(Graphics g, int x, int y) {
		if (sprite != null) sprite.drawFrame(g, frame, x, y);
	}
}
