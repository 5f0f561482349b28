package com.dorbeno.j2me.game;

/**
 * The balls as the play screen's camera code sees them (count, mask and positions are Match's).
 */
public class Actors extends Match {
    private static final int[] screen = new int[4];

    /** The ball lies in front of the camera and on screen. */
    public static boolean isVisible(int ball) {
        if (!unnamed.Geometry.project(screen, positions[ball])) {
            return false;
        }
        int x = screen[0] >> 16, y = screen[1] >> 16;
        return x >= 0 && y >= 0 && x < unnamed.BaseCanvas.screenWidth && y < unnamed.BaseCanvas.screenHeight;
    }
}
