/*
 * Pairs a text flow filling the pane with a 6-pixel bar at its right edge. After each layout,
 * reset or key handling, the bar is synced to the text's content height and scroll position. The
 * header must be laid out before its content height is read, and the offset must be copied after
 * super changes the scroll.
 */
package unnamed;

public final class ScrollPane extends ListLayout {

    public TextFlow header = new TextFlow();

    public ProgressBar scrollBar = new ProgressBar(2);

    public ScrollPane() {

        super(1);

        addItem(header, MainCanvas.screenWidth - 6);

        addItem(scrollBar, 6);

        scrollBar.bounds.width = 6;

        scrollBar.visibleSize = MainCanvas.screenHeight;
    }

    public final void layoutItems() {

        header.bounds.width = bounds.width;

        header.bounds.height = bounds.height;

        scrollBar.bounds.x = (short) (bounds.width - 6);

        scrollBar.bounds.width = 6;

        super.layoutItems();

        header.layoutItems();

        scrollBar.totalSize = header.contentBounds.height;

        scrollBar.visibleSize = bounds.height;
    }

    public final void reset() {

        super.reset();

        scrollBar.setOffset(-header.scrollY);
    }

    public final void handleKeys() {

        super.handleKeys();

        scrollBar.setOffset(-header.scrollY);
    }
}
