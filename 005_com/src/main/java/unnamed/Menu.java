/*
 * A menu of GroupSprite items with one current index. Keys move the index backward and forward
 * with wrap-around, skipping items whose clipped flag is false. Items must be added through add,
 * which links them to this menu, because activation reaches the listener through item.panel.owner.
 * onShow restores a valid selection, prepares every item and lays them out with init. update
 * handles one key per call, and paint draws each item unless hidden.
 */
package unnamed;

import com.dorbeno.j2me.game.GameScene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu extends Screen
{
	/**
	 * Items in display order; index is the current position in it.
	 */
	public Vector items;
	public int index = 0;
	
	/**
	 * In init, true aligns items to the left edge and false centres them.
	 */
	public boolean wrap = false;
	public boolean hidden = false;
	/**
	 * Chooses which key set update listens to.
	 */
	public boolean active = false;
	
	public Menu()
	{
		items = new Vector();
	}
	
	public final void add(GroupSprite item)
	{
		items.addElement(item);
		item.panel = this;
	}

	public final GroupSprite current()
	{
		return (GroupSprite) items.elementAt(index);
	}

	// Steps forward with wrap-around until a selectable item is reached or the attempts run out.
	public final void selectNext()
	{
		// Takes at most 2n steps; when no item is selectable, 2n steps return index to where it
		// started.
		int attempts = items.size() << 1;
		GroupSprite item;
		do
		{
			++index;
			if (items.size() - 1 < 0)
			{
			}

			while (index < 0)
			{
				index += items.size() - 1 + 1;
			}

			// Subtracting the size wraps past the end: index 3 in a 3-item menu becomes 0.
			while (index > items.size() - 1)
			{
				index -= items.size() - 1 + 1;
			}

			item = (GroupSprite) items.elementAt(index);
		}
		while (--attempts > 0 && !item.clipped);
	}

	private void activate()
	{
		GroupSprite item;
		// Only a selectable item fires onSelect, followed by onChange(content, true) when the item
		// has content.
		if ((item = (GroupSprite) items.elementAt(index)).clipped)
		{
			item.panel.owner.onSelect(item.panel, item);

			if (item.content != null)
			{
				item.panel.owner.onChange(item.content, true);
			}
		}
	}

	public final void onShow()
	{
		// Stepping back one before the forward search keeps the current item if it is selectable;
		// otherwise it moves to the next selectable one.
		--index;
		int attempts = this.items.size() << 1;
		GroupSprite item;
		do
		{
			++this.index;
			if (this.items.size() - 1 < 0)
			{
			}

			while (this.index < 0)
			{
				this.index += this.items.size() - 1 + 1;
			}

			while (this.index > this.items.size() - 1)
			{
				this.index -= this.items.size() - 1 + 1;
			}

			item = (GroupSprite) this.items.elementAt(this.index);
		}
		while (--attempts > 0 && !item.clipped);

		for (int i = 0; i < this.items.size(); ++i)
		{
			GroupSprite entry;
			(entry = (GroupSprite) this.items.elementAt(i)).prepare();
		}

		this.init();
	}

	public final void onHide()
	{
	}

	// Spreads the items vertically with equal gaps, either left-aligned or centred.
	public final void init()
	{
		int count = this.items.size();
		int totalHeight = 0;
		int itemCount = 0;

		for (int i = 0; i < count; ++i)
		{
			totalHeight += ((GroupSprite) this.items.elementAt(i)).bounds.height;
			++itemCount;
		}

		int gap;
		// Leaves an equal gap above, between and below the items: height 100 with three 20-high
		// items gives gap 10 and y offsets 10, 40 and 70 from bounds.y.
		int offset = gap = (this.bounds.height - totalHeight) / (itemCount + 1);

		for (int i = 0; i < count; ++i)
		{
			GroupSprite item;
			Rect itemBounds = (item = (GroupSprite) this.items.elementAt(i)).bounds;
			if (this.wrap)
			{
				itemBounds.x = this.bounds.x;
			}
			else
			{
				itemBounds.x = (short) ((int) (this.bounds.x + (this.bounds.width - itemBounds.width) / 2));
			}

			itemBounds.y = (short) ((int) (this.bounds.y + offset));
			offset += itemBounds.height + gap;
		}

		GameScene.clipDirty++;
	}

	public final void paint(Graphics graphics)
	{
		if (this.hidden)
		{
		}
		else
		{
			int count = this.items.size();

			for (int i = 0; i < count; ++i)
			{
				GroupSprite item;
				(item = (GroupSprite) this.items.elementAt(i)).paint(graphics);
			}

		}
	}

	public final void update() {
		if (this.active)
		{

			// Only the first matching key acts per update; in active mode 2 steps back and 4 steps
			// forward.
			if (GameScreen.isKeyPressed(2))
			{
				Menu menu = this;
				int attempts = menu.items.size() << 1;
				GroupSprite item;
				do
				{
					--menu.index;
					if (menu.items.size() - 1 < 0)
					{
					}

					while (menu.index < 0)
					{
						menu.index += menu.items.size() - 1 + 1;
					}

					while (menu.index > menu.items.size() - 1)
					{
						menu.index -= menu.items.size() - 1 + 1;
					}

					item = (GroupSprite) menu.items.elementAt(menu.index);
				}
				while (--attempts > 0 && !item.clipped);
			}
			else if (GameScreen.isKeyPressed(4))
			{
				Menu menu = this;
				int attempts = menu.items.size() << 1;
				GroupSprite item;
				do
				{
					++menu.index;
					if (menu.items.size() - 1 < 0)
					{
					}

					while (menu.index < 0)
					{
						menu.index += menu.items.size() - 1 + 1;
					}

					while (menu.index > menu.items.size() - 1)
					{
						menu.index -= menu.items.size() - 1 + 1;
					}

					item = (GroupSprite) menu.items.elementAt(menu.index);
				}
				while (--attempts > 0 && !item.clipped);
			}
			else if (GameScreen.isKeyPressed(32784))
			{
				this.activate();
			}
		}
		else
		{

			// Inactive mode uses 1 to step back and 8 to step forward; 32784 activates in both
			// modes.
			if (GameScreen.isKeyPressed(1))
			{
				Menu menu = this;
				int attempts = menu.items.size() << 1;
				GroupSprite item;
				do
				{
					--menu.index;
					if (menu.items.size() - 1 < 0)
					{
					}

					while (menu.index < 0)
					{
						menu.index += menu.items.size() - 1 + 1;
					}

					while (menu.index > menu.items.size() - 1)
					{
						menu.index -= menu.items.size() - 1 + 1;
					}

					item = (GroupSprite) menu.items.elementAt(menu.index);
				}
				while (--attempts > 0 && !item.clipped);
			}
			else if (GameScreen.isKeyPressed(8))
			{
				this.selectNext();
			}
			else if (GameScreen.isKeyPressed(32784))
			{
				this.activate();
			}
		}
	}
}
