package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.lib.gfx.ImageSequence;

import javax.microedition.lcdui.Graphics;

/**
 * An icon framed by a one-pixel border with a shadow below and to the right of it.
 */
public class IconImageBorderDropShadow extends IconImage
{
	private static final int cShadow = 3;

	public IconImageBorderDropShadow(ImageSequence _imgSeq, int _image)
	{ super(_imgSeq, _image);
	}

	public void paint(Graphics g)
	{	g.setColor(0x000000);
		g.fillRect(clipRect.x0 + cShadow, clipRect.y0 + cShadow, clipRect.w, clipRect.h);
		super.paint(g);
		g.setColor(0xFFFFFF);
		g.drawRect(clipRect.x0 - 1, clipRect.y0 - 1, clipRect.w + 1, clipRect.h + 1);
	}
}
