package unnamed;

import com.dorbeno.j2me.lib.sys.FixedPoint;

/**
 * Camera set-up of the play screen's 3D view, on the lib's Software3D: a camera is four rows of
 * three (right, up, forward axes, then the eye).
 */
public class Render3D extends Geometry {
    public static void copyMatrix(int[][] out, int[][] in) {
        copy(out, in);
    }

    public static void setCamera(int[][] view, int[] eye, int[] right, int[] up, int[] forward) {
        makeView(view, eye, right, up, forward);
    }

    /** Perspective matrix (4x4); fov in radians (16.16), aspect scales y. */
    public static void setPerspective(int[][] out, int near, int far, int fov, int aspect) {
        int half = (int) ((long) fov * 2670177L >> 17);
        int sin = FixedPoint.sinLut(half);
        int cos = FixedPoint.sinLut(half + (1 << 22));
        int sx = sin == 0 ? 1 << 16 : (int) (((long) cos << 16) / sin);
        int sy = (int) ((long) sx * aspect >> 16);
        int depth = far == near ? 1 << 16 : (int) (((long) far << 16) / (far - near));
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                out[r][c] = 0;
            }
        }
        out[0][0] = sx;
        out[1][1] = sy;
        out[2][2] = depth;
        out[2][3] = 1 << 16;
        out[3][2] = -(int) ((long) depth * near >> 16);
    }

    public static void applyProjection(int[][] view, int[][] projection, int[] eye) {
        Geometry.setCamera(view, projection, eye);
    }
}
