package com.dorbeno.j2me.lib.text.item;

import com.dorbeno.j2me.lib.ui.TextDialog;

import javax.microedition.lcdui.Graphics;

/**
 * Written from its caller (DualPanel): the scroll bar beside a page of text. offset is the height
 * of the view, parent the text it follows; open says whether the text is taller than the view.
 */
public class Toggle extends Drawable {
	public int offset;
	public boolean open;
	public TextDialog parent;
	private int position;

	public Toggle(int width) {
		this.bounds.width = (short)width;
	}

	public final void slide(int position) {
		this.position = -position;
		this.open = this.parent != null && this.parent.contentBounds.height > this.offset;
	}

	public void paint(Graphics g) {
		if (!this.open || this.parent == null || this.parent.contentBounds.height <= 0) {
			return;
		}
		int total = this.parent.contentBounds.height;
		int thumb = Math.max(4, this.bounds.height * this.offset / total);
		int y = this.bounds.y + (this.bounds.height - thumb) * this.position / Math.max(1, total - this.offset);
		g.setColor(0x404040);
		g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		g.setColor(0xFFFFFF);
		g.fillRect(this.bounds.x, y, this.bounds.width, thumb);
	}
}
