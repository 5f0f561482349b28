package unnamed;

/**
 * A screen that takes key and touch input (through GameScreen's key state).
 */
public abstract class InputScreen extends Screen
{
}
