package game.engine;

/**
 * A plane as a 16.16 normal and its distance from the origin.
 */
public final class Plane {
    public int[] normal = new int[3];
    public int distance = 0;
}
