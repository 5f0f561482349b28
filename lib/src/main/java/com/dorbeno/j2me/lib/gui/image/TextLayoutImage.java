package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;

/**
 * A piece of text wrapped to the width it is given, laid out with the TextLayout flags. Its height
 * starts as the height of the wrapped text; a taller height set by the caller is kept and the text
 * is aligned in it.
 */
public class TextLayoutImage extends TextLayout
{
	public TextLayoutImage(int layoutFlags, BitmapFont font, String text)
	{
		iLayoutFlags = layoutFlags;
		clipRect.h = 0;
		formatText(font, text);
	}

	public void initialise()
	{
		layout();
		if (clipRect.h < rectDocument.h)
			clipRect.h = rectDocument.h;
	}
}
