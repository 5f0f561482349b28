package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Colour and primitive drawing helpers.
 */
public final class Colors {
    public static void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    /**
     * Mixes two 0xRRGGBB colours; t is 16.16, 0 gives from and 1.0 gives to.
     */
    public static int blend(int t, int from, int to) {
        t = t < 0 ? 0 : (t > 65536 ? 65536 : t);
        int r = ((from >> 16) & 0xff) + ((((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * t >> 16);
        int gr = ((from >> 8) & 0xff) + ((((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * t >> 16);
        int b = (from & 0xff) + (((to & 0xff) - (from & 0xff)) * t >> 16);
        return r << 16 | gr << 8 | b;
    }

    public static void dot(Graphics g, int x, int y) {
        g.fillRect(x, y, 1, 1);
    }

    public static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    /**
     * An ellipse outline centred on (x, y), radius across and height down.
     */
    public static void drawBar(Graphics g, int x, int y, int radius, int height) {
        g.drawArc(x - radius, y - height / 2, radius << 1, height, 0, 360);
    }
}
