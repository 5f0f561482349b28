package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.control.MenuItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of menu items centred in the bounds. Up/down move the selection over the items
 * that can be chosen and are not hidden; fire chooses the selected item.
 */
public final class MenuList extends InputState {
	public Vector items = new Vector();
	public int selectedIndex = 0;
	public int defaultIndex = 0;
	/** set when the owner paints the list itself: the items are then not painted here */
	public boolean ownerDrawn = false;

	public final void addItem(MenuItem item) {
		items.addElement(item);
		item.owner = this;
	}

	public final void clear() {
		for (int i = 0; i < items.size(); i++)
			((MenuItem) items.elementAt(i)).owner = null;
		items.removeAllElements();
	}

	public final MenuItem getSelectedItem() {
		return (MenuItem) items.elementAt(selectedIndex);
	}

	private void step(int dir) {
		int attempts = items.size() * 2;
		MenuItem item;
		do {
			selectedIndex += dir;
			if (selectedIndex < 0)
				selectedIndex += items.size();
			if (selectedIndex >= items.size())
				selectedIndex -= items.size();
			item = (MenuItem) items.elementAt(selectedIndex);
		} while (--attempts > 0 && (!item.selectable || item.enabled));
	}

	public final void selectPrevious() {
		step(-1);
	}

	public final void selectNext() {
		step(1);
	}

	/** Moves the selection onto the first item that can be chosen from the one selected now. */
	public final void reset() {
		if (items.size() == 0)
			return;
		selectedIndex--;
		step(1);
	}

	public final void load() {
		reset();
		refresh();
	}

	/** Sizes the items to their contents and lays them out again. */
	public final void refresh() {
		for (int i = 0; i < items.size(); i++)
			((MenuItem) items.elementAt(i)).update();
		layout();
	}

	public final void layout() {
		int visible = 0, y = 0;
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (!item.enabled) {
				visible++;
				y += item.bounds.height;
			}
		}
		int spacing = ScaledCanvas.toScreenY(10);
		y = (bounds.height - (y + (visible - 1) * spacing)) / 2;
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (!item.enabled) {
				Rect r = item.bounds;
				r.x = (short) (bounds.x + (bounds.width - r.width) / 2);
				r.y = (short) (bounds.y + y);
				y += r.height + spacing;
			}
		}
	}

	public final void paint(Graphics g) {
		if (ownerDrawn)
			return;
		ScaledCanvas.pushClip(bounds);
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (!item.enabled)
				item.paint(g);
		}
		ScaledCanvas.popClip();
	}

	public final void update() {
		if (isKeyPressed(1))
			selectPrevious();
		else if (isKeyPressed(8))
			selectNext();
		else if (isKeyPressed(32784))
			getSelectedItem().select();
	}

	/** A tap on an item selects it and chooses it. */
	public final void pointerPressed(int x, int y) {
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			Rect r = item.bounds;
			if (!item.enabled && item.selectable && x >= r.x && x < r.x + r.width && y >= r.y && y < r.y + r.height) {
				selectedIndex = i;
				item.select();
				return;
			}
		}
	}
}
