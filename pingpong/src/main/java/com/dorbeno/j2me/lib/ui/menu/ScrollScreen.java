package com.dorbeno.j2me.lib.ui.menu;

import com.dorbeno.j2me.lib.canvas.GameCore;

public final class ScrollScreen extends ListLayout {

    public TextScreen text = new TextScreen();
    public com.dorbeno.j2me.lib.ui.item.ProgressBar scrollbar = new com.dorbeno.j2me.lib.ui.item.ProgressBar(2);

   public ScrollScreen(boolean withScrollbar)
  {
      // With a scrollbar, the header gets all but 10 pixels of the width and the scrollbar gets
      // the last 10.
      super(1);
    if (withScrollbar) {
       super.addItem(text, GameCore.screenWidth - 10);
        super.addItem(scrollbar, 10);
        scrollbar.bounds.right = 10;
    } else {
        super.addItem(text, GameCore.screenWidth);
        scrollbar.bounds.right = 0;
    }
      scrollbar.thumbLength = GameCore.screenHeight;
  }

  /**
   * Sizes are set before super.layout so the header knows its content height when the
   * scrollbar reads it.
   */
  public final void layout() {
      text.bounds.right = bounds.right;
      text.bounds.bottom = bounds.bottom;
      scrollbar.bounds.left = (short) (bounds.right - 10);
      scrollbar.bounds.right = 10;
      super.layout();
      text.finish();
      scrollbar.trackLength = text.area.bottom;
      scrollbar.thumbLength = bounds.bottom;
  }

  public final void enter() {
      super.enter();
      // The header scrolls with a negative offset (16.16), so its whole pixels are negated to give
      // the scrollbar a position.
      scrollbar.setProgress(-(text.offset >> 16));
  }

    public final boolean handleKey(int state, int lastDigit)
    {
        boolean bool = super.handleKey(state, lastDigit);
            scrollbar.setProgress(-(this.text.offset >> 16));
        return bool;
    }
}
