package unnamed;

/**
 * A touch area: a screen rectangle that a tap can hit. The screens keep the areas of their
 * buttons in the static tables (slots for the play controls, panels for the two soft-key
 * captions, touchAreas for the map's pause and sonar buttons) and test taps against them.
 */
public final class HitArea {
    public static HitArea[] slots = null;
    public static HitArea[] panels = new HitArea[2];
    public static HitArea[] touchAreas = new HitArea[2];

    public int x, y, w, h;

    public HitArea(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** A tap was taken as a key; no hit is kept past the frame, so there is nothing to clear. */
    public static void reset() {
    }

    /** As reset, for the map screen. */
    public static void clearHits() {
    }
}
