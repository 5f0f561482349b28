/*
 * Pairs a TextFlow with a 5-pixel scrollbar on its right edge. onTick sizes both from this
 * widget's bounds, re-lays out the flow, and sets the bar's range to the content height and its
 * filled amount to the visible height. onShow and contains copy the flow's scroll offset into the
 * bar.
 */
package unnamed;

public final class ScrollScreen extends WeightedGroup {

   public TextFlow flow = new TextFlow();
   public ProgressBar scrollbar = new ProgressBar(2);


   public ScrollScreen() {
      super(1);
      super.addChild(this.flow, BaseCanvas.screenWidth - 5);
      super.addChild(this.scrollbar, 5);
      this.scrollbar.bounds.width = 5;
      this.scrollbar.filledAmount = BaseCanvas.screenHeight;
   }

   
   public final void onTick() {
      this.flow.bounds.width = this.bounds.width;
      this.flow.bounds.height = this.bounds.height;
      this.scrollbar.bounds.x = (short)(this.bounds.width - 5);
      this.scrollbar.bounds.width = 5;
      super.onTick();
      this.flow.onTick();
      this.scrollbar.maxValue = this.flow.contentBounds.height;
      this.scrollbar.filledAmount = this.bounds.height;
   }

   
   public final void onShow() {
      super.onShow();
      this.scrollbar.setCurrentValue(-this.flow.scrollY);
   }

   
   public final boolean contains(int x, int y) {
      boolean handled = super.contains(x, y);
      // scrollY is zero or negative after scrolling down, so its negation gives the bar a
      // non-negative position.
      this.scrollbar.setCurrentValue(-this.flow.scrollY);
      return handled;
   }
}
