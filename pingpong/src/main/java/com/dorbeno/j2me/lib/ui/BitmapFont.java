package com.dorbeno.j2me.lib.ui;

import com.dorbeno.j2me.lib.canvas.Rect;
import com.dorbeno.j2me.lib.canvas.Sprite;
import com.dorbeno.j2me.lib.canvas.SpriteSheet;

import javax.microedition.lcdui.Graphics;

/**
 * A font whose glyphs are the frames of one sprite: frame i is character 32 + i. Written from its
 * callers (GameCore, GameMenuScreen, OpponentSelectScreen). kerning is added after each glyph,
 * lineGap under each line; the shadow offsets are kept for the callers that set them.
 */
public final class BitmapFont {
	private Sprite glyphs;
	public int shadowX = 1;
	public int shadowY = 1;
	public int kerning = 0;
	public int lineGap = 0;
	/** -1 draws the glyphs as they are. */
	public int color = -1;
	/** Advance of a space when the sprite has no glyph for it (0: the glyph). */
	public int spaceWidth = 0;

	public BitmapFont(SpriteSheet sheet, String name) {
		glyphs = sheet.getSprite(name);
	}

	public BitmapFont(BitmapFont other) {
		glyphs = other.glyphs;
		shadowX = other.shadowX;
		shadowY = other.shadowY;
		kerning = other.kerning;
		lineGap = other.lineGap;
		color = other.color;
		spaceWidth = other.spaceWidth;
	}

	private int glyph(char c) {
		int i = c - 32;
		if (glyphs == null || i < 0 || i >= glyphs.frameCount) return -1;
		return i;
	}

	public final short stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == ' ' && spaceWidth > 0 && glyph(' ') < 0) w += spaceWidth;
			int f = glyph(s.charAt(i));
			if (f >= 0) w += glyphs.getFrameWidth(f) + kerning;
		}
		return (short) w;
	}

	/** Line height: the glyph height plus lineGap. */
	public final short getHeight() {
		if (glyphs == null || glyphs.frameCount == 0) return (short) (8 + lineGap);
		return (short) (glyphs.getFrameHeight(0) + lineGap);
	}

	/** Draws s from (x, y), top-left, inside clip. */
	public final void drawString(Graphics g, String s, int x, int y, Rect clip) {
		if (glyphs == null) return;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if (clip != null) g.clipRect(clip.x, clip.y, clip.width, clip.height);
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == ' ' && spaceWidth > 0 && glyph(' ') < 0) x += spaceWidth;
			int f = glyph(s.charAt(i));
			if (f < 0) continue;
			glyphs.drawFrame(g, f, x, y);
			x += glyphs.getFrameWidth(f) + kerning;
		}
		g.setClip(cx, cy, cw, ch);
	}
}
