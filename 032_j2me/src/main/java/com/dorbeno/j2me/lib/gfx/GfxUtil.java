/*
 * Provides drawing helpers: a diagonally hatched fill, and a fixed-point blend between two RGB
 * colours.
 */
package com.dorbeno.j2me.lib.gfx;

import javax.microedition.lcdui.Graphics;

/**
 *  Graphics utilities.
 *
 */
public final class GfxUtil
{
	private static int argbColor = 0xffffffff;

	public static final void setArgbColor(Graphics g, int c)
	{
		argbColor = 0xff000000 | c;
		g.setColor(argbColor);
	}

	/**
	 * Clips to the rectangle and marks FrameSet.clipDirty so later popup and bar drawing widen the
	 * clip again. It then draws 45-degree lines every 2 pixels from the top and left edges; the
	 * lines run past the rectangle and the clip trims them. An odd left or top shifts the start
	 * back by one, so the pattern stays on even pixels.
	 */
	public static final void fillHatchRect(Graphics g, int c, int left, int top, int width, int height)
	{
		g.setClip(left, top, width, height);
		FrameSet.clipDirty = true;

		g.setColor(c);
	
		int x;
		int y;
		int ox = 0;
		int oy = 0;

		if ((left < 0 ? -left : left) % 2 != 0)
		{
			ox = 1;
		}
		if ((top < 0 ? -top : top) % 2 != 0)
		{
			oy = 1;
		}
	
		for (x = 0; x < width; x += 2)
		{
			g.drawLine(left + x - ox, top - oy, left + x + width - ox, top - oy + width);
		}
	
		for (y = 0; y < height; y += 2)
		{
			g.drawLine(left - ox, top - oy + y, left - ox + height, top - oy + y + height);
		}
	}

	/**
	 * Returns c1 + (c2 - c1) * a per channel, where a is a 16.16 fraction. For a = 0x8000 (0.5),
	 * c1 = 0 and c2 = 0xff0000, red is 255 * 0.5 = 127.5, truncated to 127, giving 0x7f0000.
	 */
	public static final int blendColor(int a, int c1, int c2)
	{
		int rd =((c2 >> 16) & 0xff) -((c1 >> 16) & 0xff);
		int gd =((c2 >> 8) & 0xff) -((c1 >> 8) & 0xff);
		int bd =((c2) & 0xff) -((c1) & 0xff);
		// 16.16 fixed-point multiplies, rounded towards zero
		int fr = 0x00000000 + (rd << 16);
		int fg = 0x00000000 + (gd << 16);
		int fb = 0x00000000 + (bd << 16);
		int r =(((fr ^ a) & 0x8000000) != 0)? -(int)(((long)-fr * a) >> 16):(int)(((long)fr * a) >> 16);
		int g =(((fg ^ a) & 0x8000000) != 0)? -(int)(((long)-fg * a) >> 16):(int)(((long)fg * a) >> 16);
		int b =(((fb ^ a) & 0x8000000) != 0)? -(int)(((long)-fb * a) >> 16):(int)(((long)fb * a) >> 16);
		r =(r < 0)?-(-r >> 16):r >> 16;
		g =(g < 0)?-(-g >> 16):g >> 16;
		b =(b < 0)?-(-b >> 16):b >> 16;
		r =(((c1 >> 16) & 0xff) +r) & 0xff;
		g =(((c1 >> 8) & 0xff) +g) & 0xff;
		b =(((c1) & 0xff) +b) & 0xff;
		return((r << 16) |(g << 8) | b);
	}
}
