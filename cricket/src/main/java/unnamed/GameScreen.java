package unnamed;

/**
 * Base of the match logic: the current state and how long it has run. Written from its callers
 * CricketGame and CricketGame2 (match.state, match.stateTime, match.progress(), match.frameIndex()).
 */
public abstract class GameScreen
{
	public int state = 0;
	// time in this state, 16.16 seconds
	public int stateTime = 0;
	// how long the state lasts, 16.16 seconds
	public int stateDuration = 0;
	
	/** How far the state has run, 16.16: 0 at its start, 1.0 (65536) at stateDuration. */
	public final int progress()
	{
		if (stateDuration <= 0) return 65536;
		return (int) (((long) stateTime << 16) / stateDuration);
	}
	
	/** The frame of a count-frame animation that matches progress(), clamped to the last frame. */
	public final int frameIndex(int count)
	{
		int frame = (int) ((long) progress() * count >> 16);
		return frame < 0 ? 0 : frame > count - 1 ? count - 1 : frame;
	}
}
