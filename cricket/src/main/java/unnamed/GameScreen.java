package unnamed;

/**
 * Base of the match logic: the current state and how long it has run. Written from its caller
 * CricketGame (and CricketGame2, which reads match.state and match.stateTime).
 */
public abstract class GameScreen
{
	public int state = 0;
	// time in this state, 16.16 seconds
	public int stateTime = 0;
	// how long the state lasts, 16.16 seconds
	public int stateDuration = 0;
}
