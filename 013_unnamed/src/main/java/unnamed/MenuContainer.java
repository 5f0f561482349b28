/*
 * Keeps an ordered Vector of WidgetWrapper items and a selectedIndex into it. It moves the
 * selection with wrap-around, stacks the eligible items vertically with equal gaps inside its own
 * bounds, paints them, and maps key presses to movement or activation. Selection, layout and
 * painting all act only on items whose enabled flag is false.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuContainer extends Container {

	// the menu assigns absolute coordinates to its items
	public Vector items;

	// stores the index of the currently selected item
	public int selectedIndex = 0;
	
	public boolean leftAligned = false;
	
	// hidden skips painting; horizontal selects left/right navigation
	public boolean hidden = false;
	public boolean horizontal = false;

	public MenuContainer() {

		items = new Vector();
	}

	public final void addItem(WidgetWrapper widget) {

		items.addElement(widget);

		widget.parent = this;
	}

	public final WidgetWrapper getSelectedItem() {

		return (WidgetWrapper) items.elementAt(selectedIndex);
	}

	/**
	 * Requires a non-empty list. Steps back with wrap-around: with 3 items, index 0 becomes 2. It
	 * keeps stepping while the item is detached or has enabled set. The count of twice the item
	 * total caps the search, so when no item qualifies it stops on whatever index it reached.
	 */
	public final void moveUp() {

		int nItems = items.size() * 2;

		do {

			selectedIndex--;

			while (selectedIndex < 0) {

				selectedIndex += items.size() - 1 - 0 + 1;
			}

			while (selectedIndex > items.size() - 1) {

				selectedIndex -= items.size() - 1 - 0 + 1;
			}
		} while (--nItems > 0
				&& (!((WidgetWrapper) items.elementAt(selectedIndex)).attached || ((WidgetWrapper) items.elementAt(selectedIndex)).enabled));
	}

	/**
	 * Same search as moveUp, stepping forward: with 3 items, index 2 wraps to 0.
	 */
	public final void moveDown() {

		int nItems = items.size() * 2;

		do {

			selectedIndex++;

			while (selectedIndex < 0) {

				selectedIndex += items.size() - 1 - 0 + 1;
			}

			while (selectedIndex > items.size() - 1) {

				selectedIndex -= items.size() - 1 - 0 + 1;
			}
		} while (--nItems > 0
				&& (!((WidgetWrapper) items.elementAt(selectedIndex)).attached || ((WidgetWrapper) items.elementAt(selectedIndex)).enabled));
	}

	/**
	 * Behaves exactly like moveUp and is used when horizontal is set.
	 */
	public final void moveLeft() {

		int nItems = items.size() * 2;

		do {

			selectedIndex--;

			while (selectedIndex < 0) {

				selectedIndex += items.size() - 1 - 0 + 1;
			}

			while (selectedIndex > items.size() - 1) {

				selectedIndex -= items.size() - 1 - 0 + 1;
			}
		} while (--nItems > 0
				&& (!((WidgetWrapper) items.elementAt(selectedIndex)).attached || ((WidgetWrapper) items.elementAt(selectedIndex)).enabled));
	}

	/**
	 * Behaves exactly like moveDown and is used when horizontal is set.
	 */
	public final void moveRight() {

		int nItems = items.size() * 2;

		do {

			selectedIndex++;

			while (selectedIndex < 0) {

				selectedIndex += items.size() - 1 - 0 + 1;
			}

			while (selectedIndex > items.size() - 1) {

				selectedIndex -= items.size() - 1 - 0 + 1;
			}
		} while (--nItems > 0
				&& (!((WidgetWrapper) items.elementAt(selectedIndex)).attached || ((WidgetWrapper) items.elementAt(selectedIndex)).enabled));
	}

	/**
	 * Stepping back once before the loop makes its first check land on the current index. A
	 * selection that already qualifies is therefore kept, and otherwise the next qualifying item
	 * is chosen. Every item is then laid out before the menu positions them.
	 */
	public final void reset() {

		int i = 0, nItems;
		WidgetWrapper item;
		
		selectedIndex--;

		nItems = items.size() * 2;

		do {

			selectedIndex++;

			while (selectedIndex < 0) {

				selectedIndex += items.size() - 1 - 0 + 1;
			}

			while (selectedIndex > items.size() - 1) {

				selectedIndex -= items.size() - 1 - 0 + 1;
			}

			item = ((WidgetWrapper) items.elementAt(selectedIndex));

		} while (--nItems > 0
				&& (!item.attached || item.enabled));

		for (i = 0; i < items.size(); i++) {

			item = ((WidgetWrapper) items.elementAt(i));

			item.layout();
		}

		layoutItems();
	}

	/**
	 * Activation only asks the selected item to lay out its own children.
	 */
	private void activateSelected() {

		WidgetWrapper item = ((WidgetWrapper) items.elementAt(selectedIndex));

		item.layoutItems();
	}

	public final void onShow() {

	}

	/**
	 * Splits the spare height evenly into count + 1 gaps. For example, bounds height 100 with two
	 * 20-high items leaves gaps of 20, placing them at y + 20 and y + 60. A negative gap results
	 * when the items are taller than the bounds.
	 */
	public final void layoutItems() {

		WidgetWrapper item;

		final int count = items.size();
		
		// compute spacing
		int spaceTotal = 0, spaceCount = 0;
		
		for (int i = 0; i < count; i++) {

			item = ((WidgetWrapper) items.elementAt(i));

			Widget w = (Widget) item;

			if (!item.enabled) {
				
				spaceTotal += w.bounds.height;
				spaceCount++;
			}
		}
		
		int spaceOffset = (bounds.height - spaceTotal) / (spaceCount + 1),
			spaceCell = spaceOffset;

		// layout	
		for (int i = 0; i < count; i++) {

			item = ((WidgetWrapper) items.elementAt(i));

			Widget w = (Widget) item;

			if (!item.enabled) {
				
				Rect r = w.bounds;
				
				if (leftAligned == true) {
					
					r.x = bounds.x;
				} else {
					
					// center
					r.x = (short)(bounds.x + ((bounds.width - r.width) / 2));
				}
				
				r.y = (short)(bounds.y + spaceOffset);
				
				spaceOffset += (r.height + spaceCell);
			}
		}

		// Counts every menu layout pass in a global counter.
		GameState.layoutCount++;
	}

	/**
	 * Items with enabled set are skipped, matching the items that layoutItems places.
	 */
	public final void paint(Graphics g) {
		
		if (hidden) {
			
			return;
		}

		int i = 0, nItems = items.size();
		WidgetWrapper item;

		for (i = 0; i < nItems; i++) {

			item = (WidgetWrapper) items.elementAt(i);
			
			if (item.enabled) {
				
				continue;
			}
			
			item.paint(g);
		}
	}

	/**
	 * Only one action runs per call, and the first matching key in the order tested wins.
	 */
	public final void handleKeys() {
		
		if (horizontal) {

			if (isKeyPressed(2)) {

				moveLeft();
			} else if (isKeyPressed(4)) {

				moveRight();
			} else if (isKeyPressed(32784)) {
				
				activateSelected();
			}
		} else {

			if (isKeyPressed(1)) {

				moveUp();
			} else if (isKeyPressed(8)) {

				moveDown();
			} else if (isKeyPressed(32784)) {
				
				activateSelected();
			}
		}
	}
}
