package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Line drawing in the play screen's 3D view (aim lines, trails), on the current camera of
 * Geometry.
 */
public class Projection {
    public static final Projection camera = new Projection();
    public static final int nearPlane = Geometry.nearZ;

    public static boolean project(int[] out, int[] point) {
        return Geometry.project(out, point);
    }

    /** Projects both ends into out[0] and out[1]; gives how many lie in front of the camera. */
    public static int projectSegment(int[][] out, int[] from, int[] to) {
        return (Geometry.project(out[0], from) ? 1 : 0) + (Geometry.project(out[1], to) ? 1 : 0);
    }

    public int depthOf(int[] point) {
        return Geometry.plane.dot(point);
    }

    public static void drawLine(Graphics g, int x0, int y0, int x1, int y1) {
        g.drawLine(x0, y0, x1, y1);
    }
}
