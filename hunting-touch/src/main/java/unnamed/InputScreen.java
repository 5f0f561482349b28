package unnamed;

/**
 * A screen that takes key and touch input.
 */
public abstract class InputScreen extends Screen
{
}
