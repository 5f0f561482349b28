/*
 * Moves a widget's bounds linearly by (deltaX, deltaY) over duration milliseconds, beginning delay
 * milliseconds after construction. Each update() sets the position from elapsed wall time; past
 * duration it snaps to the end, plays soundId if above zero and removes itself from GameServices.
 */
package unnamed;

public final class SlideTween{
	public int duration;
	public int delay;
	public long startTime;
	public Widget target;
	public int soundId;
	
	public int startX, startY;
	public int deltaX, deltaY;
	
	public SlideTween(int delay, int length, Widget target, int soundId, int deltaX, int deltaY){
		this.delay = delay;
		this.duration = length;
		this.startTime = System.currentTimeMillis();
		this.target = target;
		
		this.soundId = soundId;
		
		this.startX = this.target.bounds.x;
		this.startY = this.target.bounds.y;
		
		this.deltaX = deltaX;
		this.deltaY = deltaY;
	}
	
	public final void update(){
		final int time = (int) (System.currentTimeMillis() - startTime) - delay;
		
		if (time > duration){
			if (soundId > 0) GameServices.screen.playSound(soundId);
			
			GameServices.removeTween(this);
			
			target.bounds.x = (short) (startX + deltaX);
			target.bounds.y = (short) (startY + deltaY);
			
		}else if (time > 0){					
			// E.g. deltaX 100, duration 500, 250 ms in: startX + 50.
			target.bounds.x = (short) (startX + ((deltaX*time)/duration));
			target.bounds.y = (short) (startY + ((deltaY*time)/duration));
		}
	}
}
