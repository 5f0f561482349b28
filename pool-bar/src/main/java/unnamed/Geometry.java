package unnamed;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.Software3D;

/**
 * The play screen's 3D projection: the lib's Software3D (one camera, viewport and transform)
 * under the names the pieces call, with rotations on this program's sine table.
 */
public class Geometry extends Software3D {
    /** Screen position (16.16 pixels) of a table point. */
    public static boolean transform(int[] out, int[] point) {
        return project(out, point);
    }

    public static void fillFaces(Graphics g, int[][] verts, short[] faces) {
        drawLineStrip(g, verts, faces);
    }

    public static void strokeFaces(Graphics g, int[][] verts, short[] faces) {
        fillTriangles(g, verts, faces);
    }

    /** Turns v about the z axis (1 << 24 a turn). */
    public static void rotate(int[] v, int angle) {
        int s = FixedPoint.sinLut(angle), c = FixedPoint.sinLut(angle + (1 << 22));
        int x = v[0];
        v[0] = (int) (((long) x * c - (long) v[1] * s) >> 16);
        v[1] = (int) (((long) x * s + (long) v[1] * c) >> 16);
    }

    /** Turns v about an axis through the origin (Rodrigues' formula). */
    public static void rotate(int[] v, int[] axis, int angle) {
        int[] k = new int[] { axis[0], axis[1], axis[2] };
        if (Vec2.norm3d(k, k) == 0) {
            return;
        }
        int s = FixedPoint.sinLut(angle), c = FixedPoint.sinLut(angle + (1 << 22));
        int kv = (int) (((long) k[0] * v[0] + (long) k[1] * v[1] + (long) k[2] * v[2]) >> 16);
        int cx = (int) (((long) k[1] * v[2] - (long) k[2] * v[1]) >> 16);
        int cy = (int) (((long) k[2] * v[0] - (long) k[0] * v[2]) >> 16);
        int cz = (int) (((long) k[0] * v[1] - (long) k[1] * v[0]) >> 16);
        int t = (int) ((long) kv * (65536 - c) >> 16);
        v[0] = (int) (((long) v[0] * c + (long) cx * s + (long) k[0] * t) >> 16);
        v[1] = (int) (((long) v[1] * c + (long) cy * s + (long) k[1] * t) >> 16);
        v[2] = (int) (((long) v[2] * c + (long) cz * s + (long) k[2] * t) >> 16);
    }
}
