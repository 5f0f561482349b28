package game.engine;

public final class Transition {
    public int state = 0;
    int duration;
    private int startValue;
    private int endValue;
    public int current;
    public Rect rect;
    int lastStep;
    int stepCount;
    int stepLength;
    int lastIndex = -1;

    /**
     * Rounds the extent down to whole steps and centres it: width 100 with step 30 gives 3 steps,
     * width 90 and x moved by 5. A step of zero throws.
     */
    public final void layout(int x, int y, int width, int height, int step, boolean horizontal) {
        this.rect = new Rect(x, y, width, height);
        if (horizontal) {
            this.stepCount = (int)this.rect.width / step;
        } else {
            this.stepCount = (int)this.rect.height / step;
        }

        this.lastStep = this.stepCount - 1;
        this.stepLength = step;
        if (horizontal) {
            this.rect.width = (short)(this.stepCount * this.stepLength);
            this.rect.x += (short)((width - this.rect.width) / 2);
        } else {
            this.rect.height = (short)(this.stepCount * this.stepLength);
            this.rect.y += (short)((height - this.rect.height) / 2);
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
     * both against startValue over duration. Above 1.0 the ratio folds back as 2.0 - ratio + 2048,
     * so 1.25 gives 51200; the result is clamped to 0..65536. Zero duration throws.
     */
    public final int progress() {
        if (this.state == 3) {
            return 16384;
        } else if (this.state == 2) {
            int ratio;
            if ((ratio = (int)(((long)(this.endValue - this.startValue) << 16) / (long)this.duration)) > 65536) {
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
            if ((ratio = (int)(((long)(this.current - this.startValue) << 16) / (long)this.duration)) > 65536) {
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
