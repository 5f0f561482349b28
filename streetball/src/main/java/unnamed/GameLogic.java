package unnamed;

/**
 * GameApp builds one at load and keeps it in gameLogic; no caller uses a member of it, so it has
 * none. The match rules live in GameScreen.
 */
public final class GameLogic
{
}
