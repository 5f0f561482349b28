/*
 * A short-field rectangle plus static vector helpers over int arrays of two or three components in
 * 16.16 fixed point, where 65536 stands for 1.0. The helpers multiply, divide and take square
 * roots through MathUtil. Each helper writes into an out array the caller passes in. Only the
 * length and normalize methods allocate, building a scaled copy when the squared length lies
 * outside the range the square root handles well. Those methods share one scheme: a squared length
 * held in a long, a cut-off below which the vector counts as zero, then an upscaled, downscaled or
 * direct square root.
 */
package com.dorbeno.j2me.lib.graphics;

public class Rect {
    public short x;
    public short y;
    public short width;
    public short height;

    /**
     * Fields are shorts, so this constructor keeps only the low 16 bits of each int; 40000 becomes
     * -25536.
     */
    public Rect(int x, int y, int w, int h) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) w;
        this.height = (short) h;
    }

    public Rect() {
    }

    /**
     * out may be the same array as a or b, because each slot is read just before it is written.
     */
    public static void subtract3(int[] out, int[] a, int[] b) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }

    public static void subtract2(int[] out, int[] a, int[] b) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    /**
     * Computes out = a + b·scale with scale in 16.16: a[0]=0x10000, b[0]=0x40000 and scale 0x8000
     * give 0x30000.
     */
    public static void addScaled3(int[] out, int[] a, int[] b, int scale) {
        out[0] = a[0] + com.dorbeno.j2me.lib.sys.MathUtil.mul(b[0], scale);
        out[1] = a[1] + com.dorbeno.j2me.lib.sys.MathUtil.mul(b[1], scale);
        out[2] = a[2] + com.dorbeno.j2me.lib.sys.MathUtil.mul(b[2], scale);
    }

    public static void add2(int[] out, int[] a, int[] b) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
    }

    public static void addScaled2(int[] out, int[] a, int[] b, int scale) {
        out[0] = a[0] + com.dorbeno.j2me.lib.sys.MathUtil.mul(b[0], scale);
        out[1] = a[1] + com.dorbeno.j2me.lib.sys.MathUtil.mul(b[1], scale);
    }

    public static void multiply3(int[] out, int[] a, int[] b) {
        out[0] = com.dorbeno.j2me.lib.sys.MathUtil.mul(a[0], b[0]);
        out[1] = com.dorbeno.j2me.lib.sys.MathUtil.mul(a[1], b[1]);
        out[2] = com.dorbeno.j2me.lib.sys.MathUtil.mul(a[2], b[2]);
    }

    public static void scale2(int[] out, int[] a, int scale) {
        out[0] = com.dorbeno.j2me.lib.sys.MathUtil.mul(a[0], scale);
        out[1] = com.dorbeno.j2me.lib.sys.MathUtil.mul(a[1], scale);
    }

    public static int dot3(int[] a, int[] b) {
        return com.dorbeno.j2me.lib.sys.MathUtil.mul(a[0], b[0])
            + com.dorbeno.j2me.lib.sys.MathUtil.mul(a[1], b[1])
            + com.dorbeno.j2me.lib.sys.MathUtil.mul(a[2], b[2]);
    }

    public static int dot2(int[] a, int[] b) {
        return com.dorbeno.j2me.lib.sys.MathUtil.mul(a[0], b[0])
            + com.dorbeno.j2me.lib.sys.MathUtil.mul(a[1], b[1]);
    }

    /**
     * The usual cross-product formula: a=(1,0,0) and b=(0,1,0) give (0,0,1) in 16.16.
     */
    public static void cross3(int[] out, int[] a, int[] b) {
        out[0] = com.dorbeno.j2me.lib.sys.MathUtil.mul(a[1], b[2])
               - com.dorbeno.j2me.lib.sys.MathUtil.mul(a[2], b[1]);
        out[1] = com.dorbeno.j2me.lib.sys.MathUtil.mul(a[2], b[0])
               - com.dorbeno.j2me.lib.sys.MathUtil.mul(a[0], b[2]);
        out[2] = com.dorbeno.j2me.lib.sys.MathUtil.mul(a[0], b[1])
               - com.dorbeno.j2me.lib.sys.MathUtil.mul(a[1], b[0]);
    }

    /**
     * MathUtil.sqrt takes and returns 16.16, so a squared distance of 25.0 (0x190000) gives 5.0
     * (0x50000).
     */
    public static int distance2(int[] a, int[] b) {
        return com.dorbeno.j2me.lib.sys.MathUtil.sqrt(distanceSquared2(a, b));
    }

    public static int lengthSquared2(int[] v) {
        return com.dorbeno.j2me.lib.sys.MathUtil.mul(v[0], v[0])
            + com.dorbeno.j2me.lib.sys.MathUtil.mul(v[1], v[1]);
    }

    public static int distanceSquared2(int[] a, int[] b) {
        return com.dorbeno.j2me.lib.sys.MathUtil.mul(a[0] - b[0], a[0] - b[0])
            + com.dorbeno.j2me.lib.sys.MathUtil.mul(a[1] - b[1], a[1] - b[1]);
    }

    // Very short or very long vectors are rescaled first so the fixed-point
    // square root keeps its precision and stays in the int range.
    public static int normalizeTo3(int[] out, int[] v) {
        // Each square is shifted back to 16.16 inside a long, so the sum cannot overflow while it
        // is compared with the limits below.
        long lenSq = (((long) v[0] * v[0]) >> 16)
            + (((long) v[1] * v[1]) >> 16)
            + (((long) v[2] * v[2]) >> 16);
        int len;
        int inv;
        // A squared length of 16/65536 or less counts as zero: out is cleared and 0 is returned,
        // so no division by a near-zero length happens.
        if (lenSq <= 16L) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            return 0;
        }
        // Below 32.0, multiplying each component by 32 multiplies the squared length by 1024 and
        // stays under 2^31. For v=(3.0,4.0,0), lenSq is 25.0, vs is (96,128,0), and the root is
        // 160.0. inv becomes 409 (about 1/160), out[0] is about 0.6, and the method returns 5.0.
        if (lenSq < 0x200000L) {
            int[] vs = new int[3];
            vs[0] = v[0] < 0 ? -(-v[0] << 5) : v[0] << 5;
            vs[1] = v[1] < 0 ? -(-v[1] << 5) : v[1] << 5;
            vs[2] = v[2] < 0 ? -(-v[2] << 5) : v[2] << 5;
            len = com.dorbeno.j2me.lib.sys.MathUtil.sqrt((int) ((((long) vs[0] * vs[0]) >> 16)
                + (((long) vs[1] * vs[1]) >> 16)
                + (((long) vs[2] * vs[2]) >> 16)));
            inv = com.dorbeno.j2me.lib.sys.MathUtil.div(0x10000, len);
            out[0] = com.dorbeno.j2me.lib.sys.MathUtil.mul(vs[0], inv);
            out[1] = com.dorbeno.j2me.lib.sys.MathUtil.mul(vs[1], inv);
            out[2] = com.dorbeno.j2me.lib.sys.MathUtil.mul(vs[2], inv);
            // The shift right by 5 undoes the ×32 on the length; the unit vector needs no undo
            // because the factor cancels in v/|v|.
            return len >> 5;
        }
        // Above 0x7fffffff the sum no longer fits the int that MathUtil.sqrt takes, so components
        // are divided by 256, which divides the squared length by 65536.
        if (lenSq > 0x7fffffffL) {
            int[] vs = new int[3];
            // Shifting the magnitude rounds toward zero for both signs; a plain >> on a negative
            // value would round toward minus infinity.
            vs[0] = v[0] < 0 ? -(-v[0] >> 8) : v[0] >> 8;
            vs[1] = v[1] < 0 ? -(-v[1] >> 8) : v[1] >> 8;
            vs[2] = v[2] < 0 ? -(-v[2] >> 8) : v[2] >> 8;
            len = com.dorbeno.j2me.lib.sys.MathUtil.sqrt((int) ((((long) vs[0] * vs[0]) >> 16)
                + (((long) vs[1] * vs[1]) >> 16)
                + (((long) vs[2] * vs[2]) >> 16)));
            inv = com.dorbeno.j2me.lib.sys.MathUtil.div(0x10000, len);
            out[0] = com.dorbeno.j2me.lib.sys.MathUtil.mul(vs[0], inv);
            out[1] = com.dorbeno.j2me.lib.sys.MathUtil.mul(vs[1], inv);
            out[2] = com.dorbeno.j2me.lib.sys.MathUtil.mul(vs[2], inv);
            // The shift left by 8 restores the scale, but the dropped low bits make this length
            // approximate.
            return len << 8;
        }
        len = com.dorbeno.j2me.lib.sys.MathUtil.sqrt((int) lenSq);
        inv = com.dorbeno.j2me.lib.sys.MathUtil.div(0x10000, len);
        out[0] = com.dorbeno.j2me.lib.sys.MathUtil.mul(v[0], inv);
        out[1] = com.dorbeno.j2me.lib.sys.MathUtil.mul(v[1], inv);
        out[2] = com.dorbeno.j2me.lib.sys.MathUtil.mul(v[2], inv);
        return len;
    }

    public static int length2(int[] v) {
        // Uses the same three ranges as normalizeTo3 on two components and writes nothing;
        // near-zero input returns 0.
        long lenSq = (((long) v[0] * v[0]) >> 16)
            + (((long) v[1] * v[1]) >> 16);
        int len;
        if (lenSq <= 16L) {
            return 0;
        }
        if (lenSq < 0x200000L) {
            int[] vs = new int[2];
            vs[0] = v[0] < 0 ? -(-v[0] << 5) : v[0] << 5;
            vs[1] = v[1] < 0 ? -(-v[1] << 5) : v[1] << 5;
            len = com.dorbeno.j2me.lib.sys.MathUtil.sqrt((int) ((((long) vs[0] * vs[0]) >> 16)
                + (((long) vs[1] * vs[1]) >> 16)));
            return len >> 5;
        }
        if (lenSq > 0x7fffffffL) {
            int[] vs = new int[2];
            vs[0] = v[0] < 0 ? -(-v[0] >> 8) : v[0] >> 8;
            vs[1] = v[1] < 0 ? -(-v[1] >> 8) : v[1] >> 8;
            len = com.dorbeno.j2me.lib.sys.MathUtil.sqrt((int) ((((long) vs[0] * vs[0]) >> 16)
                + (((long) vs[1] * vs[1]) >> 16)));
            return len << 8;
        }
        len = com.dorbeno.j2me.lib.sys.MathUtil.sqrt((int) lenSq);
        return len;
    }

    /**
     * Two-component form of normalizeTo3: writes the unit vector to out, returns the 16.16 length,
     * and clears out for near-zero input.
     */
    public static int normalizeTo2(int[] out, int[] v) {
        long lenSq = (((long) v[0] * v[0]) >> 16)
            + (((long) v[1] * v[1]) >> 16);
        int len;
        int inv;
        if (lenSq <= 16L) {
            out[0] = 0;
            out[1] = 0;
            return 0;
        }
        if (lenSq < 0x200000L) {
            int[] vs = new int[2];
            vs[0] = v[0] < 0 ? -(-v[0] << 5) : v[0] << 5;
            vs[1] = v[1] < 0 ? -(-v[1] << 5) : v[1] << 5;
            len = com.dorbeno.j2me.lib.sys.MathUtil.sqrt((int) ((((long) vs[0] * vs[0]) >> 16)
                + (((long) vs[1] * vs[1]) >> 16)));
            inv = com.dorbeno.j2me.lib.sys.MathUtil.div(0x10000, len);
            out[0] = com.dorbeno.j2me.lib.sys.MathUtil.mul(vs[0], inv);
            out[1] = com.dorbeno.j2me.lib.sys.MathUtil.mul(vs[1], inv);
            return len >> 5;
        }
        if (lenSq > 0x7fffffffL) {
            int[] vs = new int[2];
            vs[0] = v[0] < 0 ? -(-v[0] >> 8) : v[0] >> 8;
            vs[1] = v[1] < 0 ? -(-v[1] >> 8) : v[1] >> 8;
            len = com.dorbeno.j2me.lib.sys.MathUtil.sqrt((int) ((((long) vs[0] * vs[0]) >> 16)
                + (((long) vs[1] * vs[1]) >> 16)));
            inv = com.dorbeno.j2me.lib.sys.MathUtil.div(0x10000, len);
            out[0] = com.dorbeno.j2me.lib.sys.MathUtil.mul(vs[0], inv);
            out[1] = com.dorbeno.j2me.lib.sys.MathUtil.mul(vs[1], inv);
            return len << 8;
        }
        len = com.dorbeno.j2me.lib.sys.MathUtil.sqrt((int) lenSq);
        inv = com.dorbeno.j2me.lib.sys.MathUtil.div(0x10000, len);
        out[0] = com.dorbeno.j2me.lib.sys.MathUtil.mul(v[0], inv);
        out[1] = com.dorbeno.j2me.lib.sys.MathUtil.mul(v[1], inv);
        return len;
    }
}
