/*
 * Draws one frame of a FrameSet at the widget's position, clipped to the canvas's current clip.
 * The constructor sizes the bounds to that frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconWidget extends Widget {
    public FrameSet iconSet;
    public int frameIndex;
	public static int clipBounds[] = new int[4];
    
	public IconWidget(FrameSet frames, int frameNumber) {
		frameIndex = 0;
        this.iconSet = frames;
        this.frameIndex = frameNumber;
        super.bounds.width = (short)this.iconSet.getWidth2(this.frameIndex);
        super.bounds.height = (short)this.iconSet.getHeight2(this.frameIndex);
	}

	public final void paint(final Graphics g) {
		// The shared static array is refilled with x, y, width and height on every paint before it
		// is handed to drawFrameClipped.
		clipBounds[0] = BaseCanvas.currentClip.x;
		clipBounds[1] = BaseCanvas.currentClip.y;
		clipBounds[2] = BaseCanvas.currentClip.width;
		clipBounds[3] = BaseCanvas.currentClip.height;
        iconSet.drawFrameClipped(g, frameIndex, super.bounds.x, super.bounds.y, clipBounds);
    }
}
