/*
 * Scene pairing a Banner with an 8-pixel ScrollBar on its right edge, keeping the bar's length,
 * view length and position in step with the banner.
 */
package unnamed;

public final class ScrollPanel extends Scene {

    public Banner content;
    public ScrollBar scrollBar;

    public ScrollPanel() {
        super(1);
        content = new Banner();
        scrollBar = new ScrollBar(2);
        super.add(content, BaseCanvas.screenWidth - 8);
        super.add(scrollBar, 8);
        scrollBar.bounds.width = 8;
        scrollBar.viewLength = BaseCanvas.screenHeight;
    }

    public final void layout() {
        content.bounds.width = bounds.width;
        content.bounds.height = bounds.height;
        scrollBar.bounds.x = (short)(bounds.width - 8);
        scrollBar.bounds.width = 8;
        super.layout();
        // Content must be laid out before its textBounds height is read as the bar's length.
        content.layout();
        scrollBar.length = content.textBounds.height;
        scrollBar.viewLength = bounds.height;
    }

    public final void onEnter() {
        super.onEnter();
        scrollBar.scroll(-content.offset);
    }

    public final boolean handleKeyInput(int held, int pressed) {
        boolean consumed = super.handleKeyInput(held, pressed);
        // The bar follows the negated content offset after every key event.
        scrollBar.scroll(-content.offset);
        return consumed;
    }
}
