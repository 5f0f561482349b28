package app.game;

/**
 * From the lake (16.16 units: x -16..16 across, y from -10 at the boat to 16 far out) to the
 * screen (16.16 pixels): the far edge is the water line a third of the way down.
 */
public final class Projection {
    public static void project(int[] out, int[] pos) {
        int w = Screen.halfWidth << 1;
        int h = Screen.halfHeight << 1;
        int top = h / 3;
        out[0] = (int) (((long) (pos[0] + (16 << 16)) * w) / 32);
        out[1] = (top << 16) + (int) (((long) ((16 << 16) - pos[1]) * (h - top)) / 26);
    }
}
