/*
 * Moves a GameObject in a straight line by deltaX and deltaY over duration milliseconds after
 * delay, driven by repeated update calls. The start position and startTime are taken at
 * construction, so the delay counts from then.
 */
package unnamed;

public final class MoveTween 
{
	/*** CLASS VARIABLES ***/

	public int delay;

	public int duration;

	public long startTime;

	public int startX;
	public int startY;

	public GameObject target;

	public int soundId;

	public int deltaX;
	public int deltaY;


	/*** INSTANCEINITIALIZATION ***/

	public MoveTween(int delay, int duration, GameObject target, int soundId, int deltaX, int deltaY)
	{
		this.delay = delay;
		this.duration = duration;
		this.startTime = System.currentTimeMillis();
		this.target = target;
		this.soundId = soundId;
		this.startX = this.target.position.x;
		this.startY = this.target.position.y;
		this.deltaX = deltaX;
		this.deltaY = deltaY;
	}
	
	
	/*** PUBLIC FUNCTIONS ***/
	
	public final void update()
	{
		// k is the time into the motion, and at or below 0 nothing moves.
		int k = (int)(System.currentTimeMillis() - this.startTime) - this.delay;
		
		//end notification
		if (k > this.duration)
		{
			// On finish the sound plays when soundId is positive, Game.onTweenFinished is called,
			// and only then is the target snapped to the exact end.
			if(soundId > 0)
				Game.sound.playSound(this.soundId);

			Game.onTweenFinished(this);

			this.target.position.x = (short)(this.startX + this.deltaX);
			this.target.position.y = (short)(this.startY + this.deltaY);
		}
		
		//normal update
		else if (k > 0)
		{
			// With duration 1000, deltaX 100 and k 250, the x offset is 25. A duration of 0 never
			// reaches this division, since any positive k exceeds it.
			this.target.position.x = (short)(this.startX + ((k * this.deltaX) / this.duration));
			this.target.position.y = (short)(this.startY + ((k * this.deltaY) / this.duration));
		}
	}
}
