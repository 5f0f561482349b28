/*
 * Wraps one child Drawable. update copies the child's size into this node's bounds. paint swaps a
 * shared clip rectangle in for the child's bounds while the child draws, then restores the child's
 * own bounds.
 */
package com.dorbeno.j2me.lib.text.item;

import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.ui.Widget;

import javax.microedition.lcdui.Graphics;

public final class Item extends Drawable {
	
	private Rect savedBounds;
	private Rect clipRect;
	public boolean sticky;
	public boolean active;
	public Drawable child;
	public Widget target;
	public Widget anchor;

	public Item (boolean paramBoolean) {
		active = false;
		sticky = false;
		anchor = null;
		clipRect = new Rect(0, 0, 0, 0);
		sticky = paramBoolean;
	}

	/**
	 * The given widget becomes the anchor and sticky is forced on, whatever the other constructor
	 * would set.
	 */
	public Item (Widget paramView) {
		active = false;
		sticky = false;
		anchor = null;
		clipRect = new Rect(0, 0, 0, 0);
		anchor = paramView;
		sticky = true;
	}

	public final void update () {
		if (child != null) {
			child.update();
			bounds.width = child.bounds.width;
			bounds.height = child.bounds.height;
		}
	}

	// paints the child with its bounds offset by this node and clipped to this node's area
	public final void paint (Graphics g) {
		if (child != null) {
			savedBounds = child.bounds;
			clipRect.x = (short)(bounds.x + child.bounds.x);
			clipRect.y = (short)(bounds.y + child.bounds.y);
			// With bounds (10,20,50,30) and child bounds (5,5,80,10), the clip is x=15, y=25,
			// width min(95,60)-15=45 and height 10.
			clipRect.width = (short)((((clipRect.x + child.bounds.width) < (bounds.x + bounds.width)) ? (clipRect.x + child.bounds.width) : (bounds.x + bounds.width)) - clipRect.x);
			clipRect.height = (short)((((clipRect.y + child.bounds.height) < (bounds.y + bounds.height)) ? (clipRect.y + child.bounds.height) : (bounds.y + bounds.height)) - clipRect.y);
			child.bounds = clipRect;
			child.paint(g);
			child.bounds = savedBounds;
		}
	}
}
