/*
 * Pairs a content panel with a scroll bar at the right screen edge, sizing the bar from the
 * panel's content height on each arrange and syncing the bar to the panel's scroll offset on show
 * and hide.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.Screen;
import com.dorbeno.j2me.lib.gui.control.ScrollBar;

public final class ScrollLayout extends BaseLayout {
    
    public ContentPanel content = new ContentPanel();
    public ScrollBar scrollBar = new ScrollBar(2);
    
    public ScrollLayout() {
        super(1);
        super.add(content,Screen.width-8);
        super.add(scrollBar,8);
        scrollBar.bounds.width = 8;
        scrollBar.viewSize = Screen.height;
    }
    
    public final void arrange() {
        content.bounds.width = bounds.width;
        content.bounds.height = bounds.height;
        scrollBar.bounds.x = (short)(Screen.width-6);
        scrollBar.bounds.width = 8;
        super.arrange();
        // The panel is arranged before its content height is read, so the bar gets this pass's
        // height.
        content.arrange();
        scrollBar.contentSize = content.contentBounds.height;
        scrollBar.viewSize = bounds.height;
        // content fits in the view: push the scroll bar off screen and shift the content over
        if (scrollBar.contentSize < scrollBar.viewSize && scrollBar.contentSize > 0) {
            scrollBar.bounds.x = (short)Screen.width;
            scrollBar.bounds.width = 0;
            content.bounds.x += 4;
        }
    }
    
    public final void onShow() {
        super.onShow();
        // The panel's offset is negated, so a panel scrolled to -30 sets the bar to 30.
        scrollBar.setOffset(-content.scrollOffset);
    }
    
    public final void onHide() {
        super.onHide();
        scrollBar.setOffset(-content.scrollOffset);
    }

}
