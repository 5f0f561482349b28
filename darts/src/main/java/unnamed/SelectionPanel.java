/*
 * Lays out, paints and navigates a vertical list of ActionWidget items inside a Screen. An item
 * whose selected flag is set is hidden: navigation, layout and painting all skip it, and
 * navigation also skips items without hasAction. onEnter moves the cursor onto a usable item,
 * refreshes every widget and calls onUpdate to centre the visible items. onInput then moves the
 * cursor or dispatches the current item's action.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectionPanel extends Screen
{
	public Vector items;
	/**
	 * Index into items of the entry the cursor is on.
	 */
	public int selected = 0;
	/**
	 * When true, all visible items share the left edge of the widest one instead of each being
	 * centred on its own width.
	 */
	public boolean alignToWidest = false;
	/**
	 * Switches onInput to key bits 2 and 4 and to the Alt movement methods.
	 */
	public boolean reversed = false;
	
	public SelectionPanel()
	{
		this.items = new Vector();
	}
	
	public final void addItem(ActionWidget item)
	{
		this.items.addElement(item);
		// clearItems clears this owner link again.
		item.owner = this;
	}
	
	public final void clearItems()
	{
		for (int i = 0; i < items.size(); i++)
		{
			ActionWidget item = (ActionWidget)items.elementAt(i);
			item.owner = null;
		}
		items.removeAllElements();
	}
	
	public final ActionWidget getSelected()
	{
		// Expects selected to be a valid index into a non-empty list.
		return (ActionWidget)items.elementAt(selected);
	}
	
	public final void selectPrevious()
	{
		// find previous non-disabled item
		int attempts = items.size() * 2;
		ActionWidget item;
		do
		{
			// Steps backwards with wrap-around, so from index 0 in a list of 4 it goes to 3. The
			// limit of twice the list size ends the search when no item qualifies, leaving the
			// cursor where the last step landed.
			selected--;
			while (selected < 0)
			{
				selected += (items.size()-1) - 0 + 1;
			}
			while (selected > (items.size()-1))
			{
				selected -= (items.size()-1) - 0 + 1;
			}
			item = (ActionWidget)items.elementAt(selected);
			attempts--;
		}
		while (attempts > 0 && (!item.hasAction || item.selected)); // skip disabled or selected items
	}
	
	public final void selectNext()
	{
		// find next non-disabled item
		int attempts = items.size() * 2;
		ActionWidget item;
		do
		{
			// Same search, moving forwards and wrapping from the last index back to 0.
			selected++;
			while (selected < 0)
			{
				selected += (items.size()-1) - 0 + 1;
			}
			while (selected > (items.size()-1))
			{
				selected -= (items.size()-1) - 0 + 1;
			}
			item = (ActionWidget)items.elementAt(selected);
			attempts--;
		}
		while (attempts > 0 && (!item.hasAction || item.selected));
	}
	
	public final void selectPreviousAlt()
	{
		// find previous non-disabled item
		int attempts = items.size() * 2;
		ActionWidget item;
		do
		{
			// Behaves like selectPrevious; the attempt count is decremented in the loop condition
			// instead of in the body.
			selected--;
			while (selected < 0)
			{
				selected += (items.size()-1) - 0 + 1;
			}
			while (selected > (items.size()-1))
			{
				selected -= (items.size()-1) - 0 + 1;
			}
			item = (ActionWidget)items.elementAt(selected);
		}
		while (--attempts > 0 && (!item.hasAction || item.selected));
	}
	
	public final void selectNextAlt()
	{
		// find next non-disabled item
		int attempts = items.size() * 2;
		ActionWidget item;
		do
		{
			// Forward counterpart of selectPreviousAlt.
			selected++;
			while (selected < 0)
			{
				selected += (items.size()-1) - 0 + 1;
			}
			while (selected > (items.size()-1))
			{
				selected -= (items.size()-1) - 0 + 1;
			}
			item = (ActionWidget)items.elementAt(selected);
		}
		while (--attempts > 0 && (!item.hasAction || item.selected));
	}
	
	private void activateSelected()
	{
		ActionWidget item = (ActionWidget)items.elementAt(selected);
		item.dispatchAction();
	}
	
	public final void onEnter()
	{
		// find next non-disabled item
		selected--;
		// Stepping back one first makes the forward search start at the current item, so a usable
		// current item stays selected.
		int attempts = items.size() * 2;
		ActionWidget item;
		do
		{
			selected++;
			while (selected < 0)
			{
				selected += (items.size()-1) - 0 + 1;
			}
			while (selected > (items.size()-1))
			{
				selected -= (items.size()-1) - 0 + 1;
			}
			item = (ActionWidget)items.elementAt(selected);
			attempts--;
		}
		while (attempts > 0 && (!item.hasAction || item.selected)); // skip disabled or selected items
		
		// sync
		for (int i = 0; i < items.size(); i++)
		{
			ActionWidget widget = (ActionWidget)items.elementAt(i);
			widget.update();
		}
		
		onUpdate();
	}
	
	public final void onExit()
	{
	}
	
	public final void onUpdate()
	{
		int i, numVisible, y, spacing, maxWidth;
		ActionWidget widget;
		Widget comp;
		Rect r;
		
		numVisible = 0;
		maxWidth = 0;
		y = 0;
		// The first pass sums the heights of the visible items and finds the widest of them.
		for (i = 0; i < items.size(); i++)
		{
			widget = (ActionWidget)items.elementAt(i);
			comp = (Widget)widget;
			if (!widget.selected)
			{
				if (comp.bounds.width > maxWidth)
					maxWidth = comp.bounds.width;
				numVisible++;
				y += comp.bounds.height;
			}
		}
		spacing = MainCanvas.toScreenY(10);
		// Centres the stack vertically: two items of height 20 with spacing 10 in a panel of
		// height 100 give 20+20+10 = 50, so the first item starts 25 below the panel top.
		y = (bounds.height-(y+(numVisible-1)*spacing))/2;
		for (i = 0; i < items.size(); i++)
		{
			widget = (ActionWidget)items.elementAt(i);
			comp = (Widget)widget;
			if (!widget.selected)
			{
				r = comp.bounds;
				// Each visible item's x is the panel's x plus half of the width left over.
				if (alignToWidest)
					r.x = (short)(bounds.x + (bounds.width-maxWidth)/2);
				else
					r.x = (short)(bounds.x + (bounds.width-r.width)/2);
				r.y = (short)(bounds.y+y);
				y += r.height + spacing;
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		int              i, len;
		ActionWidget     widget;
		
		// Painting is clipped to the panel; the clip pushed here is popped after the loop.
		MainCanvas.pushClip(bounds);
				
		len = items.size();
		for (i = 0; i < len; i++)
		{
			widget = (ActionWidget)items.elementAt(i);
			if (!widget.selected)
				widget.paint(g);
		}
		MainCanvas.popClip();
	}
	
	public final void onInput()
	{
		// In both modes, key bits 32784 activate the current item.
		if (reversed)
		{
			if (isJustPressed(2))
				selectPreviousAlt();
			else if (isJustPressed(4))
				selectNextAlt();
			else if (isJustPressed(32784))
				activateSelected();
		}
		else
		{
			if (isJustPressed(1))
				selectPrevious();
			else if (isJustPressed(8))
				selectNext();
			else if (isJustPressed(32784))
				activateSelected();
		}
	}
}
