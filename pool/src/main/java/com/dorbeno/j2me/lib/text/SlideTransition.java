/*
 * Moves a Drawable's bounds in a straight line from its position at construction by (xStep,
 * yStep), after a delay and over a set duration, with eased progress. The constructor stamps the
 * start time, and update() must be called repeatedly. Each call reads the clock, leaves the target
 * alone while still in the delay, and otherwise sets the eased position. Once the duration has
 * passed, it removes itself from SceneCanvas's effects and snaps to the exact end point.
 */
package com.dorbeno.j2me.lib.text;

import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.lib.text.item.Drawable;

public final class SlideTransition {
    private int delay;
    private int duration;
    private long startTime;
    private Drawable target;
    private int xStep;
    private int yStep;
    private int lastStep;
    /**
     * Start x; endValue below holds the start y.
     */
    private int startValue;
    private int endValue;

    public SlideTransition(int delayMs, int durationMs, Drawable entity, int ticks, int xStep2, int yStep2) {
        this.delay = delayMs;
        this.duration = durationMs;
        this.startTime = System.currentTimeMillis();
        this.target = entity;
        this.lastStep = 0;
        this.startValue = entity.bounds.x;
        this.endValue = entity.bounds.y;
        this.xStep = xStep2;
        this.yStep = yStep2;
    }

    public final void update() {
        int total = (int) (System.currentTimeMillis() - this.startTime);
        // Milliseconds since the delay ended; zero or negative means the slide has not begun, so
        // neither branch runs.
        int elapsed = total - this.delay;
        // Strictly greater, so elapsed equal to duration still interpolates. A zero duration can
        // only take this branch, never the division below.
        if (elapsed > this.duration) {
            if (this.lastStep > 0) {
                // Issued only when lastStep is positive; the constructor sets it to 0.
                SceneCanvas.instance.handleCommand(this.lastStep);
            }
            SceneCanvas.removeEffect(this);
            // The final position is set directly rather than interpolated, so the target ends
            // exactly on start plus step.
            this.target.bounds.x = (short) (this.startValue + this.xStep);
            this.target.bounds.y = (short) (this.endValue + this.yStep);
        } else if (elapsed > 0) {
            // Progress is eased and applied as a 16.16 fixed-point factor.
            long tFixed = (((long) elapsed) << 22) / ((long) this.duration);
            // Example: halfway through, elapsed equals duration/2 and tFixed is 1 << 21.
            int t = MathUtil.ease((int) tFixed);
            // The sign test makes the shift truncate toward zero. With t = 32768 and xStep = -3,
            // the product is -98304, which gives -1, where a plain >> 16 would give -2. Offsets
            // are therefore symmetric for left and right slides.
            this.target.bounds.x = (short) (this.startValue + (t * this.xStep < 0 ? -(-(t * this.xStep) >> 16) : (t * this.xStep) >> 16));
            this.target.bounds.y = (short) (this.endValue + (t * this.yStep < 0 ? -(-(t * this.yStep) >> 16) : (t * this.yStep) >> 16));
        }
    }
}
