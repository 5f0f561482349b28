package unnamed;

/**
 * The tutorial's progress as the match logic reads it (CricketGame2.powerUp): the step reached,
 * and consume() to move to the next one. Written from its callers.
 */
public final class PowerUp
{
	public int type = 0;
	
	public final void consume()
	{
		type++;
	}
}
