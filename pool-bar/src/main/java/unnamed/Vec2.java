package unnamed;

import com.dorbeno.j2me.lib.sys.VecMath;

/**
 * 16.16 vector helpers of the play screen: the lib's VecMath under the names the pieces call.
 * dot and normalize both set out to the unit vector of in and give in's length (the callers
 * use dot(v, v) to normalise v in place); transform and setAngle do the same in 3D.
 */
public class Vec2 extends VecMath {
    public static int normalize(int[] out, int[] in) {
        return norm2d(out, in);
    }

    public static int dot(int[] out, int[] in) {
        return norm2d(out, in);
    }

    public static int length(int[] in) {
        return len2d(in);
    }

    public static int transform(int[] out, int[] in) {
        return norm3d(out, in);
    }

    public static int setAngle(int[] out, int[] in) {
        return norm3d(out, in);
    }
}
