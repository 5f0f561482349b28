/*
 * A vertical menu of GuiControls. addControl links each control back to this layout. open
 * initialises every control to get its size, then lays out the visible ones in a column with even
 * gaps capped at a scaled 6 pixels. process turns key presses into moving the selection, which
 * skips disabled and hidden controls, or executing it. A pointer press selects and executes by
 * row.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.control.GuiControl;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuLayout extends ScreenLayout
{
public Vector controlList;
public int iSelected = 0;
/**
 * Uses the same flag bits as CellLayout: 1 centres, 0x200 aligns right, otherwise the column is
 * centred on its widest control.
 */
public int iLayoutFlags = 1; // centre aligned

public MenuLayout()
	{ controlList = new Vector(); }

public void addControl(GuiControl item)
	{ controlList.addElement(item);
		item.parentLayout = this;
	}

public GuiControl getSelected()
	{ return (GuiControl)controlList.elementAt(iSelected); } // unsafe but only a couple of ways it can go wrong
	
public void up()
	{	int sanity = controlList.size()*2;
		do 
		{	iSelected--; 
			// An empty list resets the selection to 0 and stops.
			if (0 > controlList.size()-1) { iSelected = 0; return; }
			while (iSelected < 0) iSelected = iSelected + (controlList.size()-1-0+1);
			while (iSelected > controlList.size()-1) iSelected = iSelected - (controlList.size()-1-0+1);
		} while ((--sanity > 0) && (!((GuiControl)controlList.elementAt(iSelected)).enabled || ((GuiControl)controlList.elementAt(iSelected)).hidden)); 			
	}
	
public void down()
	{	int sanity = controlList.size()*2;
		do 
		{	iSelected++; 
			if (0 > controlList.size()-1) { iSelected = 0; return; }
			while (iSelected < 0) iSelected = iSelected + (controlList.size()-1-0+1);
			while (iSelected > controlList.size()-1) iSelected = iSelected - (controlList.size()-1-0+1);
		} while ((--sanity > 0) && (!((GuiControl)controlList.elementAt(iSelected)).enabled || ((GuiControl)controlList.elementAt(iSelected)).hidden)); 
	}

private void execute()
	{	((GuiControl)controlList.elementAt(iSelected)).execute(); }

public void open()
{ iSelected--; down();
	for (int i = 0; i < controlList.size(); i++)
	 {	GuiControl control = (GuiControl)controlList.elementAt(i);
	 	control.initialise();
	 } 
	layout();
}

public void close()
{
	}

public void layout()
{ int iControls = controlList.size();
	int vertical_size = 0;
	int visible_controls = 0;
	int spacing, max_width = 0;
	for (int i = 0; i < iControls; i++)
		{	GuiControl control = (GuiControl)controlList.elementAt(i);
			if (!control.hidden)
				{ vertical_size = vertical_size + control.clipRect.h;
					if (control.clipRect.w > max_width) max_width = control.clipRect.w;
					visible_controls++;
				}
		}	
	// The gap is the smaller of a scaled 6 and the free height divided by one more than the
	// visible count. vertical_size is reused as a running y starting one gap down. Example: height
	// 100 with three controls of 20 gives 40/4=10, so the scaled 6 is used if smaller.
	vertical_size = spacing = (BaseScreen.getScaledY(6) < (clipRect.h - vertical_size)/(visible_controls+1) ? BaseScreen.getScaledY(6) : (clipRect.h - vertical_size)/(visible_controls+1)); 
	for (int i = 0; i < iControls; i++)
		{	GuiControl control = (GuiControl)controlList.elementAt(i);
			if (!control.hidden)
			{	ClipRect itemRect = control.clipRect;
				if ((iLayoutFlags & 1) != 0) // centre aligned
			 		itemRect.x0 = (short)(clipRect.x0 + (clipRect.w - itemRect.w)/2);
			 	else if ((iLayoutFlags & 0x200) != 0) // right aligned
			 		itemRect.x0 = (short)(clipRect.x0 + (clipRect.w - itemRect.w));
				else	itemRect.x0 = (short)(clipRect.x0 + (clipRect.w - max_width)/2);
				itemRect.y0 = (short)(clipRect.y0 + vertical_size);
				// Hidden controls take no room, so the ones below them move up.
				vertical_size = vertical_size + itemRect.h + spacing;	
			}
		}
}

public void paint(Graphics g)
	{ int iControls = controlList.size();
	for (int i = 0; i < iControls; i++)
		{	GuiControl control = (GuiControl)controlList.elementAt(i);
			if (!control.hidden) control.paint(g);
		}	
	}

public void process()
{  	if (keysPressed(1)) up(); // up key
		else if (keysPressed(8)) down(); // down key
		else if (keysPressed(32784)) execute(); // select keys
}

/** Selects and executes the visible, enabled control under screen row y. */
public void onPointerPressed(int y)
{	for (int i = 0; i < controlList.size(); i++)
	{	GuiControl control = (GuiControl)controlList.elementAt(i);
		// The first matching control wins. If y hits no control, the selection is left unchanged.
		if (!control.hidden && control.enabled && y >= control.clipRect.y0 && y < control.clipRect.y0 + control.clipRect.h)
		{	iSelected = i;
			execute();
			return;
		}
	}
}
}
