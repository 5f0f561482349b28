/*
 * A menu entry that wraps an optional child container, takes its size from that child, and paints
 * the child clipped to its own rectangle. On execute it reports itself to the parent layout's
 * control handler and, if a submenu was given, pushes that submenu. MenuLayout.addControl sets
 * parentLayout, and it must be set before execute runs.
 */
package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

import javax.microedition.lcdui.Graphics;

public class GuiControl extends GuiContainer
{
	public ScreenLayout parentLayout;	
	public GuiContainer controlImage;
	public int iLayoutFlags = 0;

	public boolean hidden = false;
	public boolean enabled = false;
	public boolean greyed = false;
	
	public ScreenLayout menu = null;
	
public GuiControl(boolean isenabled) { enabled = isenabled; }	
/**
 * A control built with a submenu is always enabled, so executing it opens that submenu.
 */
public GuiControl(ScreenLayout _menu) 
	{ menu = _menu;
		enabled =true; }
	
	public void initialise() 
	{	if (controlImage != null)
		{	controlImage.initialise();
			// The size is copied only after the child's initialise, so it reflects the child's
			// final measured size.
			clipRect.w = controlImage.clipRect.w;
			clipRect.h = controlImage.clipRect.h;
		}
	}
	
	ClipRect oldRect;
	ClipRect newRect = new ClipRect(0, 0, 0, 0);	
public void paint(Graphics g)
	{ if (controlImage != null)
		{	oldRect = controlImage.clipRect;
			// The child's rectangle holds an offset relative to this control. It is swapped for an
			// absolute rectangle clipped to this control's right and bottom edges. Example:
			// control x0=10, w=50, child x0=5, w=60 gives x0=15 and w=min(75,60)-15=45.
			newRect.x0 = (short)(clipRect.x0 + controlImage.clipRect.x0);
			newRect.y0 = (short)(clipRect.y0+controlImage.clipRect.y0);
			newRect.w = (short)(((newRect.x0+controlImage.clipRect.w) < (clipRect.x0+clipRect.w)  ? (newRect.x0+controlImage.clipRect.w) : (clipRect.x0+clipRect.w))-newRect.x0);
			newRect.h = (short)(((newRect.y0+controlImage.clipRect.h) < (clipRect.y0+clipRect.h)  ? (newRect.y0+controlImage.clipRect.h) : (clipRect.y0+clipRect.h))-newRect.y0);
			controlImage.clipRect = newRect;
			controlImage.paint(g);
			// Restoring the child's own rectangle keeps its relative offset for the next frame.
			// newRect is one reused object.
			controlImage.clipRect = oldRect;
		}
}
/**
 * The handler is told about the control before any submenu is pushed, and a disabled control does
 * nothing.
 */
public void execute()
{  	if (enabled)
		{	parentLayout.controlHandler.controlExecuted(parentLayout, this); if (menu != null) parentLayout.controlHandler.pushScreen(menu, true); 	}
}
	
}
