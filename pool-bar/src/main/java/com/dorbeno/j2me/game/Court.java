package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

/**
 * The table: pockets, cushions and its centre, in the 16.16 table units of Match (x across,
 * y along the table, the baulk end at negative y).
 */
public class Court {
    public static int[][] pockets = new int[6][3];
    public static int[][] holes = pockets;
    public static int[] tableCenter = new int[3];
    /** Two corners of the playing area (centre of a ball at the cushions). */
    public static int[][] walls = new int[][] { { -Match.LIMIT_X, -Match.LIMIT_Y, Match.RADIUS },
            { Match.LIMIT_X, Match.LIMIT_Y, Match.RADIUS } };
    /** A ball whose centre comes this near a pocket's drops. */
    public static final int CAPTURE = 163840;

    public static void init() {
        int k = 0;
        for (int sy = -1; sy <= 1; sy++) {
            for (int sx = -1; sx <= 1; sx += 2) {
                pockets[k][0] = sx * (Match.LIMIT_X + (sy == 0 ? 106496 : 40960));
                pockets[k][1] = sy * (Match.LIMIT_Y + 40960);
                pockets[k][2] = Match.RADIUS;
                k++;
            }
        }
        tableCenter[0] = 0;
        tableCenter[1] = -2097152;
        tableCenter[2] = Match.RADIUS;
    }

    static {
        init();
    }

    /** The pocket the point is in, -1 for none. */
    public static int pocketOf(int[] p) {
        for (int i = 0; i < pockets.length; i++) {
            long dx = pockets[i][0] - p[0];
            long dy = pockets[i][1] - p[1];
            if (dx * dx + dy * dy < (long) CAPTURE * CAPTURE) {
                return i;
            }
        }
        return -1;
    }

    public static int vectorLength(int[] v) {
        return FixedPoint.sqrt_bits((int) (((long) v[0] * v[0] + (long) v[1] * v[1]) >> 16));
    }

    /** Distance of p from the segment a-b. */
    public static int distanceToSegment(int[] p, int[] a, int[] b) {
        long abx = b[0] - a[0], aby = b[1] - a[1];
        long apx = p[0] - a[0], apy = p[1] - a[1];
        long len2 = abx * abx + aby * aby;
        long t = len2 == 0 ? 0 : ((apx * abx + apy * aby) << 16) / len2;
        t = t < 0 ? 0 : t > 65536 ? 65536 : t;
        int[] d = new int[] { (int) (apx - (abx * t >> 16)), (int) (apy - (aby * t >> 16)) };
        return vectorLength(d);
    }

    /** Where a player stands to play the ball at pos along dir: three units behind it. */
    public static void transform(int[] out, int[] pos, int[] dir) {
        out[0] = pos[0] - (int) ((long) dir[0] * 196608 >> 16);
        out[1] = pos[1] - (int) ((long) dir[1] * 196608 >> 16);
    }
}
