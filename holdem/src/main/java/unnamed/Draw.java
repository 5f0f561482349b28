package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Region drawing for the splash screens (PokerGame). Written from its calls; no part holds it.
 */
public final class Draw {

    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width,
            int height, int anchor, int transform) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
