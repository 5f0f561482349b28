package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers of the engine's screens. Written from its caller (the front end,
 * com.dorbeno.j2me.engine.GameController): a clip flag and a region copy.
 */
public final class Renderer {

    /** Set when a screen changed the clip, so the next one resets it. */
    public static boolean clipDirty;

    /** Draws a region of an image at x, y with the given anchor and transform. */
    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width,
            int height, int anchor, int transform) {
        if (image != null) {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }
}
