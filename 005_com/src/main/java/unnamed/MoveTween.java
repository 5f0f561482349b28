/*
 * Moves a Widget in a straight line from where it was at construction by (dx, dy). The move lasts
 * duration ms and starts after delay ms, advancing only when update is called. When it finishes it
 * may send a queued command to GameView, removes itself from GameView's effects and snaps to the
 * end point.
 */
package unnamed;

public final class MoveTween {
	private long startTime;
	private int delay;
	private int duration;
	private Widget target;
	private int startX;
	private int startY;
	private int deltaX;
	private int deltaY;
	private int queued;

	public MoveTween(int del, int dur, Widget m, int ci, int dx, int dy) {
		delay = del;
		duration = dur;
		startTime = System.currentTimeMillis();
		target = m;
		queued = 0;
		startX = target.bounds.x;
		startY = target.bounds.y;
		deltaX = dx;
		deltaY = dy;
	}

	public final void update() {
		long time = System.currentTimeMillis();
		int dt = (int) (time - startTime);
		dt -= delay;
		// Example: delay 100, duration 400, dx 80. At 300 ms dt is 200, so x moves by 40. A zero
		// duration never divides, because any positive dt takes this branch.
		if (dt > duration) {
			if (queued > 0)
				GameView.instance.onCommand(queued);
			GameView.removeEffect(this);
			// Setting the end point exactly avoids leftover rounding from the division.
			target.bounds.x = (short) (startX + deltaX);
			target.bounds.y = (short) (startY + deltaY);
		} else if (dt > 0) {
			target.bounds.x = (short) (startX + dt * deltaX / duration);
			target.bounds.y = (short) (startY + dt * deltaY / duration);
		}
	}
}
