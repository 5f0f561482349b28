package app.game;

/**
 * Set when a painter leaves the clip narrowed, so the next one that needs the whole screen resets
 * it first.
 */
public final class ClipState {
    public static boolean dirty = false;
}
