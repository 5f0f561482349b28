package com.dorbeno.j2me.game;

/**
 * Camera aiming of the play screen.
 */
public class Steering {
    /** Moves point onto the line through start along the unit vector dir. */
    public static void projectPoint(int[] point, int[] start, int[] dir) {
        int rx = point[0] - start[0], ry = point[1] - start[1];
        int t = (int) (((long) rx * dir[0] + (long) ry * dir[1]) >> 16);
        point[0] = start[0] + (int) ((long) dir[0] * t >> 16);
        point[1] = start[1] + (int) ((long) dir[1] * t >> 16);
    }
}
