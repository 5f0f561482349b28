package unnamed;

/**
 * Told when a button of a panel is chosen.
 */
public interface GameListener
{
    public void onButtonPressed(InputScreen screen, Button button);
}
