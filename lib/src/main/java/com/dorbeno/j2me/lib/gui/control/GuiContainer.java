package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything a layout places: a rect, which starts as the whole display until a layout
 * sizes it, and a paint.
 */
public class GuiContainer
{
	public ClipRect clipRect = new ClipRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);

	/**
	 * Called before layout so a container can fix its own size.
	 */
	public void initialise() {}

	public void paint(Graphics g) {}
}
