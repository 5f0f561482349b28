/*
 * Holds a span split into equal segments and a progress ratio in 16.16. init sizes the segments;
 * startFrom and startTo set the start or end value and pick the state that getValue reads, while
 * current and speed are set directly by the caller.
 */
package game.engine;

import unnamed.Rect;

public final class Transition {
    public int state = 0;
    int speed;
    private int startValue;
    private int endValue;
    public int current;
    public Rect bounds;
    int lastStep;
    int segmentCount;
    int segmentStep;
    int selectedSegment = -1;

    public final void init(int x, int y, int width, int height, int step, boolean horizontal) {
        this.bounds = new Rect(x, y, width, height);
        if (horizontal) {
            // A zero step throws on division. Leftover pixels are dropped and the span centred:
            // width 100 with step 30 gives 3 segments, width 90 and x moved 5 right.
            this.segmentCount = (int)this.bounds.width / step;
        } else {
            this.segmentCount = (int)this.bounds.height / step;
        }

        this.lastStep = this.segmentCount - 1;
        this.segmentStep = step;
        if (horizontal) {
            this.bounds.width = (short)(this.segmentCount * this.segmentStep);
            this.bounds.x += (short)((width - this.bounds.width) / 2);
        } else {
            this.bounds.height = (short)(this.segmentCount * this.segmentStep);
            this.bounds.y += (short)((height - this.bounds.height) / 2);
        }

    }

    public final void reset() {
        this.state = 0;
        this.current = this.startValue = this.endValue = 0;
    }

    public final void startFrom(int value) {
        this.startValue = value;
        this.state = 1;
    }

    public final void startTo(int value) {
        this.endValue = value;
        this.state = 2;
    }

    /**
     * Returns 16.16 progress. State 3 is a fixed 0.25, state 2 measures endValue, state 1 current,
     * both against startValue over speed. Above 1.0 the ratio folds back as 2.0 - ratio + 2048,
     * so 1.25 gives 51200; the result is clamped to 0..65536. Zero speed throws.
     */
    public final int getValue() {
        if (this.state == 3) {
            return 16384;
        } else if (this.state == 2) {
            int ratio;
            // The difference is shifted as a long so it cannot overflow: a difference of half the
            // speed gives 32768.
            if ((ratio = (int)(((long)(this.endValue - this.startValue) << 16) / (long)this.speed)) > 65536) {
                // After folding, the value stays clamped at 65536 until ratio 67584, then falls
                // and reaches 0 at ratio 133120; past that the result is 0.
                if (131072 - ratio + 2048 < 0) {
                    return 0;
                } else {
                    return 131072 - ratio + 2048 > 65536 ? 65536 : 131072 - ratio + 2048;
                }
            } else if (ratio < 0) {
                return 0;
            } else {
                return ratio > 65536 ? 65536 : ratio;
            }
        } else if (this.state == 1) {
            int ratio;
            // Same as state 2, with current, which the caller moves, in place of endValue.
            if ((ratio = (int)(((long)(this.current - this.startValue) << 16) / (long)this.speed)) > 65536) {
                if (131072 - ratio + 2048 < 0) {
                    return 0;
                } else {
                    return 131072 - ratio + 2048 > 65536 ? 65536 : 131072 - ratio + 2048;
                }
            } else if (ratio < 0) {
                return 0;
            } else {
                return ratio > 65536 ? 65536 : ratio;
            }
        } else {
            return 0;
        }
    }
}
