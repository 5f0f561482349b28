package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gui.layout.InputState;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of a menu list. It shows its content (a label, a sprite or a row) and, when it can be
 * chosen, tells the panel's listener; an item made with a panel opens that panel.
 */
public final class MenuItem extends Control {
	public InputState owner;
	public Control content;
	/** the item can be chosen (a title cannot): the constructor's flag, 083's hasAction */
	public boolean selectable = false;
	/**
	 * set: the item is left out (not shown, not chosen). MainMenuScreen's per-player-count table
	 * and the D11 menus set it under this name, GameScreen's pieces as visible, 083 as selected.
	 */
	public boolean enabled = false;
	public boolean locked = false;
	public InputState target = null;
	private Rect savedBounds;
	private Rect drawBounds = new Rect(0, 0, 0, 0);

	public MenuItem(boolean selectable) {
		this.selectable = selectable;
	}

	public MenuItem(InputState target) {
		this.target = target;
		selectable = true;
	}

	public final void update() {
		if (content != null) {
			content.update();
			bounds.width = content.bounds.width;
			bounds.height = content.bounds.height;
		}
	}

	public final void paint(Graphics g) {
		if (content != null) {
			savedBounds = content.bounds;
			drawBounds.x = (short) (bounds.x + content.bounds.x);
			drawBounds.y = (short) (bounds.y + content.bounds.y);
			drawBounds.width = (short) (Math.min(drawBounds.x + content.bounds.width, bounds.x + bounds.width) - drawBounds.x);
			drawBounds.height = (short) (Math.min(drawBounds.y + content.bounds.height, bounds.y + bounds.height) - drawBounds.y);
			content.bounds = drawBounds;
			content.paint(g);
			content.bounds = savedBounds;
		}
	}

	public final void select() {
		if (selectable) {
			owner.listener.onItemSelected(owner, this);
			if (target != null)
				owner.listener.forwardEvent(target, true);
		}
	}
}
