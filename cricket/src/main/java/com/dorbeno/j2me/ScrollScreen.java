/*
 * Places a text body and a 4-pixel progress bar side by side. The bar's total, visible span and
 * value are kept in step with the body's laid-out height and vertical offset.
 */
package com.dorbeno.j2me;

import unnamed.*;

public final class ScrollScreen extends LayoutPanel {
	
	public TextBlock scrollBody = new TextBlock();
	public ProgressBar scrollBar = new ProgressBar(2);
	
	public ScrollScreen() {
		super(1);
		addChild(scrollBody, GameScreenBase.screenWidth - 4);
		addChild(scrollBar, 4);
		scrollBar.bounds.width = 4;
		scrollBar.visible = GameScreenBase.screenHeight;
	}
	
	public final void layout2() {
		scrollBody.bounds.width = bounds.width;
		scrollBody.bounds.height = bounds.height;
		scrollBar.bounds.x = bounds.width - 4;
		scrollBar.bounds.width = 4;
		super.layout2();
		scrollBody.layout2();
		scrollBar.total = scrollBody.layoutBounds.height;
		scrollBar.visible = bounds.height;
	}
	
	public final void refresh() {
		super.refresh();
		scrollBar.setValue(-scrollBody.offsetY);
	}
	
	public final boolean handleEvent(int keys, int old) {
		boolean result = super.handleEvent(keys, old);	
		// The bar reads the body's offset, negated, only after the parent has passed the keys on,
		// so it reflects this event's scroll.
		scrollBar.setValue(-scrollBody.offsetY);
		return result;
	}
}
