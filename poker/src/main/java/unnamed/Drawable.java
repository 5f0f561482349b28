package unnamed;

/**
 * The tag the engine's canvas, screens and sprites carry. Written from its users: none of them
 * calls a member through it, so it declares none.
 */
public interface Drawable {
}
