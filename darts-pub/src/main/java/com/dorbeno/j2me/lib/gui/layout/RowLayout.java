/*
 * Positions its children along one axis so each centre sits at its offset, and centres each across
 * the other axis. load updates each child so its size is current, then layout lets nested
 * InputState children lay themselves out first, since their sizes must settle before they are
 * placed. Child bounds are kept relative to this layout; paint shifts them by its origin only
 * while each child draws.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gui.control.Control;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Controls placed in a row (direction bit 1) or a column, each centred on its offset along it and
 * centred across it. Unless fixed, the cross size is that of the largest control.
 */
public final class RowLayout extends InputState {
	private Vector children = new Vector();
	private Vector offsets = new Vector();
	private int direction;
	private boolean fixed;

	public RowLayout(int direction, boolean fixed) {
		this.direction = direction;
		this.fixed = fixed;
		if (!fixed)
			bounds.width = bounds.height = 0;
	}

	public final void add(Control c, int offset) {
		children.addElement(c);
		offsets.addElement(new Integer(offset));
	}

	public final void load() {
		for (int i = 0; i < children.size(); ++i)
			((Control) children.elementAt(i)).update();
		layout();
	}

	public final void layout() {
		int n = children.size();
		for (int i = 0; i < n; ++i) {
			Control c = (Control) children.elementAt(i);
			if (c instanceof InputState)
				((InputState) c).layout();
		}
		for (int i = 0; i < n; ++i) {
			Control c = (Control) children.elementAt(i);
			int ofs = ((Integer) offsets.elementAt(i)).intValue();
			if ((direction & 1) != 0) {
				// For example, in a row a child 20 wide at offset 50 gets x 40, centring it on 50.
				c.bounds.x = (short) (ofs - c.bounds.width / 2);
				c.bounds.y = (short) ((bounds.height - c.bounds.height) / 2);
			} else {
				c.bounds.y = (short) (ofs - c.bounds.height / 2);
				c.bounds.x = (short) ((bounds.width - c.bounds.width) / 2);
			}
		}
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < children.size(); ++i) {
			Control c = (Control) children.elementAt(i);
			c.bounds.x += bounds.x;
			c.bounds.y += bounds.y;
			c.paint(g);
			c.bounds.x -= bounds.x;
			c.bounds.y -= bounds.y;
		}
	}

	/**
	 * Only InputState children read keys each frame.
	 */
	public final void update() {
		for (int i = 0; i < children.size(); ++i) {
			Control c = (Control) children.elementAt(i);
			if (c instanceof InputState)
				((InputState) c).update();
		}
	}
}
