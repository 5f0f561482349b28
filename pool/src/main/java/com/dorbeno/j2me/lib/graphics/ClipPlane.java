package com.dorbeno.j2me.lib.graphics;

import com.dorbeno.j2me.lib.sys.MathUtil;

/**
 * points is the plane normal and offset its constant, as used by delta and computeAngle.
 */
public final class ClipPlane {
    public int[] points;
    public int  offset;

    // Signed distance of the given point from this plane (dot product minus offset).
    public final int delta(int[] cameraEye) {
        return Rect.dot3(points, cameraEye) - offset;
    }

    // Fixed-point ray/plane intersection parameter: -(n.fwd - offset) / (n.dir).
    // Returns 0 when |n.dir| is below 66, i.e. the direction is nearly parallel
    // to the plane.
    public final int computeAngle(int[] fwd, int[] dir) {
        int nx, nxAcc, ny;
        if ((nxAcc = Rect.dot3(points, dir)) < 0) {
            nx = -nxAcc;
        } else {
            nx = nxAcc;
        }
        if (nx < 66) {
            return 0;
        }
        ny = -(Rect.dot3(points, fwd) - offset);
        // Divides by the signed dot product rather than its magnitude, so the sign follows the
        // direction.
        return MathUtil.div(ny, nxAcc);
    }
}
