package unnamed;

/**
 * A screen of the game: a canvas shown by GameScreen.show. Screen.active is the one on display.
 */
public abstract class Screen extends GameScreen
{
}
