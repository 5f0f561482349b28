/*
 * Places a TextDialog header and a Toggle body in one grid row of two columns, slides the body
 * opposite to the header's slide offset, and re-runs layout whenever the body opens or closes so
 * its column width follows.
 */
package com.dorbeno.j2me.lib.ui;

import com.dorbeno.j2me.lib.text.item.Toggle;

public final class DualPanel extends GridContainer {
   public TextDialog header = new TextDialog();
   public Toggle body = new Toggle(2);

   public DualPanel() {
      super(1);
      // Row weight -1 makes the row as tall as its tallest slot; the body's column weight -1 gives
      // it a fixed width read from its own bounds.
      super.configureRow(0, 2, -1, 0);
      super.setSlot(0, 0, this.header, 1, 0);
      super.setSlot(0, 1, this.body, -1, 0);
   }

   public final void layout() {
      this.header.bounds.width = this.bounds.width;
      this.header.bounds.height = this.bounds.height;
      this.header.layout();
      this.body.bounds.width = 4;
      this.body.bounds.height = this.bounds.height;
      this.body.offset = this.bounds.height;
      this.body.parent = this.header;
      super.layout();
      // The header is laid out again because the grid pass has just overwritten its bounds.
      this.header.layout();
   }

   public final void refresh() {
      super.refresh();
      this.body.slide(-this.header.slideOffset);
   }

   public final void update() {
      super.update();
      this.body.slide(-this.header.slideOffset);
      if (!this.body.open && super.weights[0][1] != 0) {
         // Weight 0 gives a closed body a cell width of 0; -1 below restores the fixed 4-pixel
         // width.
         super.weights[0][1] = 0;
         this.layout();
      } else if (this.body.open && super.weights[0][1] == 0) {
         super.weights[0][1] = -1;
         this.layout();
      }

   }
}
