/*
 * Maps logical coordinates onto the screen, scaling x by screenWidth over 240 and y by
 * screenHeight over 320 with 16.16 fixed-point factors. Those factors are recomputed only in
 * updateScale, so set screenWidth and screenHeight first and call updateScale before relying on
 * mapX or mapY.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class ScaledCanvas extends Canvas implements Drawable {

    public static Offset bounds = new Offset(0, 0, 320, 240);
    /**
     * updateScale reads these two fields; changing them has no effect on mapping until it runs
     * again.
     */
    public static int screenWidth = 640;
    public static int screenHeight = 360;
    private static int offset = 5;

    // 16.16 fixed-point scale factors
    private static int xScale = 1 << 16;
    private static int yScale = 1 << 16;

    public static void updateScale(int width, int height) {
        // screenWidth / 240 and screenHeight / 320 in 16.16 fixed point
        xScale = (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / 15728640L);
        yScale = (int) (((long) (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16) / 20971520L);
    }

    /**
     * The factor is truncated, so results can fall one short. With screenWidth 640, xScale is
     * 174762, and mapX(240) gives 639, not 640.
     */
    public static int mapX(int x) {
        int scaled;
        if ((scaled = ((xScale ^ (x < 0 ? -(-x << 16) : x << 16)) & 0x8000000) != 0
                ? -(int) ((long) -xScale * (x < 0 ? -(-x << 16) : x << 16) >> 16)
                : (int) ((long) xScale * (x < 0 ? -(-x << 16) : x << 16) >> 16)) < 0) {
            // Negative results are shifted as magnitudes, so the integer part truncates toward
            // zero; a plain arithmetic shift would round -1.5 down to -2.
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    /**
     * Works like mapX with the vertical factor; with screenHeight 360, yScale is exactly 73728
     * (1.125), so mapY(320) gives 360.
     */
    public static int mapY(int y) {
        int scaled;
        if ((scaled = ((yScale ^ (y < 0 ? -(-y << 16) : y << 16)) & 0x8000000) != 0
                ? -(int) ((long) -yScale * (y < 0 ? -(-y << 16) : y << 16) >> 16)
                : (int) ((long) yScale * (y < 0 ? -(-y << 16) : y << 16) >> 16)) < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }
}
