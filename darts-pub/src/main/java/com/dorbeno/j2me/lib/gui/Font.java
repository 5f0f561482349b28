package com.dorbeno.j2me.lib.gui;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: one frame of a sprite of a sheet per character of SpriteSheet.glyphChars.
 * letterSpacing is added between characters and lineSpacing between lines; color is the colour
 * the font is meant to be shown in (0 dark, -1 light).
 */
public final class Font {
	public Sprite glyphs;
	public String chars;
	public int letterSpacing = 0;
	public int lineSpacing = 0;
	public int color = -1;

	public Font(SpriteSheet sheet, String name) {
		glyphs = sheet.getSprite(name);
		chars = SpriteSheet.glyphChars;
	}

	public Font(Font other) {
		glyphs = other.glyphs;
		chars = other.chars;
		letterSpacing = other.letterSpacing;
		lineSpacing = other.lineSpacing;
		color = other.color;
	}

	public final short getHeight() {
		return glyphs == null || glyphs.frameCount == 0 ? 8 : glyphs.getHeight2(0);
	}

	public final short charWidth(char c) {
		int f = chars == null ? -1 : chars.indexOf(c);
		if (glyphs == null || f < 0 || f >= glyphs.frameCount)
			return (short) (getHeight() / 2);
		return glyphs.getWidth2(f);
	}

	public final short stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); ++i)
			w += charWidth(s.charAt(i)) + letterSpacing;
		return (short) w;
	}

	public final void drawString(Graphics g, String s, int x, int y, Rect clip) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if (clip != null)
			g.clipRect(clip.x, clip.y, clip.width, clip.height);
		for (int i = 0; i < s.length(); ++i) {
			int f = chars == null ? -1 : chars.indexOf(s.charAt(i));
			if (glyphs != null && f >= 0 && f < glyphs.frameCount)
				glyphs.draw(g, f, x, y);
			x += charWidth(s.charAt(i)) + letterSpacing;
		}
		g.setClip(cx, cy, cw, ch);
	}
}
