/*
 * Draws and measures text from a bitmap Sprite, where a character's frame is its position in
 * chars; each character advances x by its frame width plus spacing, which load sets negative to
 * pack glyphs closer. A character without a frame draws nothing but still advances half the font
 * height, so stringWidth and drawString agree.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: one frame of a Sprite group of an ImageCache atlas per character of
 * ImageCache.charMap; spacing is added between characters.
 */
public final class Font
{
	public Sprite glyphs;
	public String chars;
	public int spacing = 0;
	public int offsetX = 0;
	public int offsetY = 0;

	public Font(ImageCache atlas, String name)
	{
		glyphs = atlas.getGroup(name);
		chars = ImageCache.charMap;
	}

	public Font(Font other)
	{
		glyphs = other.glyphs;
		chars = other.chars;
		spacing = other.spacing;
		offsetX = other.offsetX;
		offsetY = other.offsetY;
	}

	public final short getHeight()
	{
		// Height comes from frame 0; with no glyphs or frames it is 8.
		return glyphs == null || glyphs.frameCount == 0 ? 8 : glyphs.getHeight(0);
	}

	public final short charWidth(char c)
	{
		int f = chars.indexOf(c);
		if (glyphs == null || f < 0 || f >= glyphs.frameCount)
			return (short) (getHeight() / 2);
		return glyphs.getWidth(f);
	}

	public final short stringWidth(String s)
	{
		int w = 0;
		for (int i = 0; i < s.length(); ++i)
			w += charWidth(s.charAt(i)) + spacing;
		return (short) w;
	}

	public final short getWidth(String s)
	{
		return stringWidth(s);
	}

	public final void drawString(Graphics g, String s, int x, int y, Rect clip)
	{
		// The caller's clip is saved and restored after the loop, since clipRect only narrows it.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if (clip != null)
			g.clipRect(clip.x, clip.y, clip.width, clip.height);
		for (int i = 0; i < s.length(); ++i)
		{
			int f = chars.indexOf(s.charAt(i));
			if (glyphs != null && f >= 0 && f < glyphs.frameCount)
				glyphs.drawFrame(g, f, x + offsetX, y + offsetY);
			x += charWidth(s.charAt(i)) + spacing;
		}
		g.setClip(cx, cy, cw, ch);
	}

	public final void drawText(Graphics g, String s, int x, int y, Rect clip)
	{
		drawString(g, s, x, y, clip);
	}
}
