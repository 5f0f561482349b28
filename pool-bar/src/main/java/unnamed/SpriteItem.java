/*
 * Shows one SpriteSheet frame as a component sized to that frame, drawn at its bounds and clipped
 * to the BaseCanvas viewport.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteItem extends Component {
    public int tileIndex = 0;
    public SpriteSheet renderer;
    /**
     * Shared by every instance and refilled with viewport x, y, width, height before each draw.
     */
    protected static int[] viewportBuffer = new int[4];

    public SpriteItem(SpriteSheet renderer, int tileIndex) {
        this.renderer = renderer;
        this.tileIndex = tileIndex;

        // Size is fixed here; changing tileIndex later does not resize the bounds.
        this.bounds.width = this.renderer.getWidth2(this.tileIndex);
        this.bounds.height = this.renderer.getHeight2(this.tileIndex);
    }

    public void paint(Graphics graphics) {
        viewportBuffer[0] = BaseCanvas.viewport.x;
        viewportBuffer[1] = BaseCanvas.viewport.y;
        viewportBuffer[2] = BaseCanvas.viewport.width;
        viewportBuffer[3] = BaseCanvas.viewport.height;
        this.renderer.drawFrameClipped(graphics, this.tileIndex, this.bounds.x, this.bounds.y, viewportBuffer);
    }
}
