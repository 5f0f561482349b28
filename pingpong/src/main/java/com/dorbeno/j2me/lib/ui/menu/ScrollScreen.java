package com.dorbeno.j2me.lib.ui.menu;

import javax.microedition.lcdui.Graphics;

/**
 * A text page the player scrolls with up/down, written from its callers (GameMenuScreen help
 * pages). text shares this screen's bounds; scroller is the position marker the menu moves.
 */
public final class ScrollScreen extends Screen {
	public final TextScreen text = new TextScreen();
	public final Scroller scroller = new Scroller();
	public boolean showScroller;

	public static final class Scroller {
		public int position;

		public final void apply(int offset) {
			position = offset;
		}
	}

	public ScrollScreen(boolean showScroller) {
		this.showScroller = showScroller;
		text.bounds = bounds;
	}

	public final void finish() {
		text.finish();
	}

	public final void paint(Graphics g) {
		text.paint(g);
	}
}
