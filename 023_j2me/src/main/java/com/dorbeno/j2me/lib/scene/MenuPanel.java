package com.dorbeno.j2me.lib.scene;

import com.dorbeno.j2me.lib.display.GameScreen;

public final class MenuPanel extends Layout {

    public TextScreen header = new TextScreen();
    public com.dorbeno.j2me.lib.ui.item.ScrollBar scrollbar = new com.dorbeno.j2me.lib.ui.item.ScrollBar(2);

   public MenuPanel(boolean z)
  {
      // With a scrollbar, the header gets all but 10 pixels of the width and the scrollbar gets
      // the last 10.
      super(1);
    if (z) {
       super.addItem(header, GameScreen.screenWidth - 10);
        super.addItem(scrollbar, 10);
        scrollbar.bounds.width = 10;
    } else {
        super.addItem(header, GameScreen.screenWidth);
        scrollbar.bounds.width = 0;
    }
      scrollbar.viewSize = GameScreen.screenHeight;
  }

  /**
   * Sizes are set before super.layoutItems so the header knows its content height when the
   * scrollbar reads it.
   */
  public final void layoutItems() {
      header.bounds.width = bounds.width;
      header.bounds.height = bounds.height;
      scrollbar.bounds.x = (short) (bounds.width - 10);
      scrollbar.bounds.width = 10;
      super.layoutItems();
      header.layoutItems();
      scrollbar.contentSize = header.contentBounds.height;
      scrollbar.viewSize = bounds.height;
  }

  public final void onShow() {
      super.onShow();
      // The header scrolls with a negative scrollY, so it is negated to give the scrollbar a
      // position.
      scrollbar.setPosition(-header.scrollY);
  }

    public final boolean handleInput(int state, int lastDigit)
    {
        boolean bool = super.handleInput(state, lastDigit);
            scrollbar.setPosition(-this.header.scrollY);
        return bool;
    }
}
