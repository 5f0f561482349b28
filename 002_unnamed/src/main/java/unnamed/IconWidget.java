/*
 * Widget that draws one frame of a Bitmap at its bounds' top-left corner, with its size taken from
 * that frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class IconWidget extends Widget {
    public int index;
    public Bitmap source;
    /**
     * A single array shared by every instance and overwritten on each paint.
     */
    public static int[] clipRect;

    public IconWidget(final Bitmap source, final int index) {
        this.index = 0;
        this.source = source;
        this.index = index;
        // The size is read once here, so changing index later does not resize the bounds.
        super.bounds.width = this.source.frameWidth(this.index);
        super.bounds.height = this.source.frameHeight(this.index);
    }

    @Override
    public void paint(final Graphics graphics) {
        // The clip passed to drawFrame is the full screen rectangle, not this widget's bounds.
        IconWidget.clipRect[0] = Display.screenRect.x;
        IconWidget.clipRect[1] = Display.screenRect.y;
        IconWidget.clipRect[2] = Display.screenRect.width;
        IconWidget.clipRect[3] = Display.screenRect.height;
        this.source.drawFrame(graphics, this.index, super.bounds.x, super.bounds.y, IconWidget.clipRect);
    }

    static {
        IconWidget.clipRect = new int[4];
    }
}
