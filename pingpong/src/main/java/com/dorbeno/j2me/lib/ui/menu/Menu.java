package com.dorbeno.j2me.lib.ui.menu;

import com.dorbeno.j2me.lib.ui.item.MenuItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of items, written from its callers: prepare stacks the items, centred, in the
 * menu's band; up/down move the selection over the selectable items.
 */
public class Menu extends Screen {
	public Vector items = new Vector();
	public int selected = -1;

	public final void add(MenuItem item) {
		if (!items.contains(item)) items.addElement(item);
	}

	/** Selects the first selectable item. */
	public final void reset() {
		selected = -1;
		move(1);
	}

	public final MenuItem getSelected() {
		if (selected < 0 || selected >= items.size()) return null;
		return (MenuItem) items.elementAt(selected);
	}

	/** Steps the selection by dir (1 down, -1 up), wrapping, over selectable items. */
	public final void move(int dir) {
		int n = items.size();
		for (int k = 1; k <= n; k++) {
			int i = ((selected < 0 ? (dir > 0 ? -1 : 0) : selected) + dir * k + n * k) % n;
			MenuItem it = (MenuItem) items.elementAt(i);
			if (it.selectable && !it.hidden) {
				selected = i;
				return;
			}
		}
	}

	public final void prepare() {
		int total = 0;
		for (int i = 0; i < items.size(); i++) {
			MenuItem it = (MenuItem) items.elementAt(i);
			it.bounds.bottom = (short) (it.label != null ? it.label.getHeight() * 2 : 0);
			total += it.bounds.bottom;
		}
		int y = bounds.top + (bounds.bottom - total) / 2;
		for (int i = 0; i < items.size(); i++) {
			MenuItem it = (MenuItem) items.elementAt(i);
			it.bounds.top = (short) y;
			it.bounds.left = (short) (bounds.left + (bounds.right - (it.label != null ? it.label.getWidth() : 0)) / 2);
			y += it.bounds.bottom;
		}
	}

	/** Lays the items out and selects the first. */
	public final void init() {
		layout();
		reset();
		if (listener != null) listener.setupScreen(this);
	}

	public final void layout() {
		prepare();
	}

	public final void update() {
	}

	/** Up/down move; fire or the left soft key tells the listener the item chosen. */
	public final void handleKeys(int keys, int key) {
		handleKey(keys, key);
	}

	public void paint(Graphics g) {
		for (int i = 0; i < items.size(); i++) {
			MenuItem it = (MenuItem) items.elementAt(i);
			if (it.hidden || it.label == null) continue;
			it.label.draw(g, it.bounds.left, it.bounds.top + (it.bounds.bottom - it.label.getHeight()) / 2);
		}
	}

	public boolean handleKey(int keys, int key) {
		if ((keys & 0x1) != 0) move(-1);
		if ((keys & 0x8) != 0) move(1);
		MenuItem item = getSelected();
		if ((keys & 0x8010) != 0 && item != null && listener != null) {
			if (item.target != null) MenuCore.instance.pushScreen(item.target);
			else listener.onItemSelected(this, item);
		}
		return (keys & 0x9) != 0;
	}
}
