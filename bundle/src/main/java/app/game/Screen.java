package app.game;

/**
 * The game screen's measures (designed for 240x320) and its alert flash.
 */
public final class Screen {
    public static int halfWidth = 120;
    public static int halfHeight = 160;
    public static long alertTime = 0;

    /** A length on the 320-high design screen, on this screen. */
    public static int scale(int v) {
        return v * (halfHeight << 1) / 320;
    }

    /** Flashes the screen (a bite). */
    public static void alert() {
        alertTime = System.currentTimeMillis();
    }
}
