/*
 * Moves a component in a straight line over time. Each update adds the frame delta, waits out the
 * delay, then shifts the component toward the full (dx, dy) offset, and removes itself from
 * SceneCanvas's effect list once the duration has passed.
 */
package unnamed;

/**
 * Slides a component by (dx, dy) over duration ms after a delay, then removes itself.
 */
public class Effect {
    private int delay;
    private int duration;
    private Component component;
    private int elapsed;
    private int dx;
    private int dy;
    private int movedX = 0;
    private int movedY = 0;

    public Effect(int delay, int duration, Component component, int elapsed, int dx, int dy) {
        this.delay = delay;
        this.duration = duration;
        this.component = component;
        this.elapsed = elapsed;
        this.dx = dx;
        this.dy = dy;
    }

    public void update() {
        elapsed += Cache.frameDelta;
        int t = elapsed - delay;
        if (t < 0) {
            return;
        }
        if (t > duration) {
            t = duration;
        }
        // The offset so far grows in proportion to time: with dx 100, duration 200 and t 50 this
        // gives 25. A zero duration jumps straight to the full offset.
        int x = duration > 0 ? dx * t / duration : dx;
        int y = duration > 0 ? dy * t / duration : dy;
        // Only the change since the last frame is added, so moves that other code makes to the
        // component between frames are kept.
        component.bounds.x += x - movedX;
        component.bounds.y += y - movedY;
        movedX = x;
        movedY = y;
        if (t >= duration) {
            SceneCanvas.removeEffect(this);
        }
    }
}
