/*
 * Shows one line of bitmap-font text. setText measures the rectangle from font metrics, passing
 * fixedwidth through to the font. paint first widens any clip left set by ImageSequence, then
 * draws at the origin clipped to BaseScreen.visibleRect.
 */
package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;

import javax.microedition.lcdui.Graphics;

public class TextImage extends GuiContainer
{
	private BitmapFont font;
	public String text;
	public int fixedwidth = 0;
	public boolean visible = true;
	
public TextImage(BitmapFont _font, String _text)
{ font = _font;
	setText(_text);
}

public TextImage(BitmapFont _font, String _text, int _fixedwidth)
{ font = _font;
	fixedwidth = _fixedwidth;
	setText(_text);
}
	
public void setText(String _text)
{ if (font.uppercaseOnly) text = BitmapFont.slgToUpperCase(_text); else text = _text;
	clipRect.w = font.getTextWidth(text, fixedwidth);
	clipRect.h = font.getFontHeight();
}

public void paint(Graphics g)
{	if (visible)
	{
		// A clip of twice the display size lifts any earlier clip. Clearing the flag lets later
		// text skip this reset until an image sets a clip again.
		if (ImageSequence.clipSet) { g.setClip(0, 0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2);
        ImageSequence.clipSet = false;
    }
		font.drawText(g, text, clipRect.x0, clipRect.y0, BaseScreen.visibleRect, fixedwidth);}
	
}
}
