/*
 * Segmented bar meter that turns elapsed time into a 16.16 level and draws it as coloured
 * rectangles. configure fixes the geometry. setStart, setEnd, finish and reset move state among 0
 * to 3, and getLevel reads that state together with the caller-supplied public fields current and
 * duration. paintVertical lights segments from the bottom on a green-yellow-red ramp.
 * paintHorizontal highlights a single segment and dims the rest, keeping a brighter trace on the
 * previously highlighted one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelMeter {
    public int state;
    /**
     * Divisor in getLevel; it must be nonzero whenever state is 1 or 2, or the long division
     * throws ArithmeticException.
     */
    public int duration;
    private int startValue;
    private int endValue;
    /**
     * Read by getLevel only in state 1, so callers advance it while the meter is running.
     */
    public int current;
    public Rect bounds;
    public int barSize;
    public int segmentLength;
    public int segmentCount;
    /**
     * -1 means no segment has been highlighted yet; paintHorizontal updates this field and
     * previousPeak.
     */
    private int peak;
    private int previousPeak;

    public LevelMeter() {
        this.state = 0;
        this.peak = -1;
        this.previousPeak = -1;
    }

    /**
     * count must be nonzero. segmentLength is each segment's integer share of the span, and
     * barSize leaves a 1-pixel gap between segments. The span is then cut to a whole number of
     * segments and centred in the original area. Example: width 100, count 6 gives segmentLength
     * 16, barSize 15, width 96, and x moved right by 2.
     */
    public final void configure(final int x, final int y, final int width, final int height, final int count, final boolean horizontal) {
        this.bounds = new Rect(x, y, width, height);
        if (horizontal) {
            this.segmentLength = this.bounds.width / count;
        }
        else {
            this.segmentLength = this.bounds.height / count;
        }
        this.barSize = this.segmentLength - 1;
        this.segmentCount = count;
        if (horizontal) {
            this.bounds.width = (short)(this.segmentLength * this.segmentCount);
            final Rect bounds = this.bounds;
            bounds.x += (short)((width - this.bounds.width) / 2);
        }
        else {
            this.bounds.height = (short)(this.segmentLength * this.segmentCount);
            final Rect bounds2 = this.bounds;
            bounds2.y += (short)((height - this.bounds.height) / 2);
        }
    }

    public final void reset() {
        this.state = 0;
        this.current = 0;
        this.startValue = 0;
        this.endValue = 0;
    }

    public final void setStart(final int startValue) {
        this.startValue = startValue;
        this.state = 1;
    }

    public final void setEnd(final int endValue) {
        this.endValue = endValue;
        this.state = 2;
    }

    public final void finish() {
        this.state = 3;
    }

    /**
     * Returns 0..65536. The elapsed value (current in state 1, endValue in state 2, minus
     * startValue) is shifted left 16 and divided by duration. Above 65536 the level is folded back
     * as 131072 - level + 2048, so it falls again after passing full. Example: duration 100,
     * elapsed 150 gives 98304, which folds to 34816. State 3 gives a fixed 16384 (one quarter);
     * any other state gives 0.
     */
    public final int getLevel() {
        if (this.state == 3) {
            return 16384;
        }
        if (this.state == 2) {
            int level;
            if ((level = (int)(((long)(this.endValue - this.startValue) << 16) / this.duration)) > 65536) {
                if (131072 - level + 2048 < 0) {
                    return 0;
                }
                if (131072 - level + 2048 > 65536) {
                    return 65536;
                }
                return 131072 - level + 2048;
            }
            else {
                if (level < 0) {
                    return 0;
                }
                if (level > 65536) {
                    return 65536;
                }
                return level;
            }
        }
        else if (this.state == 1) {
            int level2;
            if ((level2 = (int)(((long)(this.current - this.startValue) << 16) / this.duration)) > 65536) {
                if (131072 - level2 + 2048 < 0) {
                    return 0;
                }
                if (131072 - level2 + 2048 > 65536) {
                    return 65536;
                }
                return 131072 - level2 + 2048;
            }
            else {
                if (level2 < 0) {
                    return 0;
                }
                if (level2 > 65536) {
                    return 65536;
                }
                return level2;
            }
        }
        return 0;
    }

    public final void paintVertical(final Graphics graphics) {
        // When Bitmap.dirty is set, the clip is widened to twice the screen size and the flag
        // cleared. The same reset runs again after the FrameState call, so the segments are drawn
        // with a full clip.
        if (Bitmap.dirty) {
            graphics.setClip(0, 0, Display.width * 2, Display.height * 2);
            Bitmap.dirty = false;
        }
        graphics.setColor(0);
        graphics.fillRect(this.bounds.x - 0, this.bounds.y - 0, this.bounds.width + 0, this.bounds.height + 0);
        FrameState.drawVertical(graphics, this.bounds);
        if (Bitmap.dirty) {
            graphics.setClip(0, 0, Display.width * 2, Display.height * 2);
            Bitmap.dirty = false;
        }
        // number of lit segments: fixed-point level times segment count
        final int level = this.getLevel();
        // Multiplies the level by segmentCount in 16.16, takes the integer part and clamps it to
        // 0..segmentCount. Example: level 32768 with 10 segments lights 5.
        final int fixedCount = (this.segmentCount < 0) ? (-(-this.segmentCount << 16)) : (this.segmentCount << 16);
        final int product = (((level ^ fixedCount) & 0x8000000) != 0) ? (-(int)((long)-level * fixedCount >> 16)) : ((int)((long)level * fixedCount >> 16));
        final int lit = (product < 0) ? (-(-product >> 16)) : (product >> 16);
        int litCount;
        if (lit < 0) {
            litCount = 0;
        }
        else if (lit > this.segmentCount) {
            litCount = this.segmentCount;
        }
        else {
            litCount = lit;
        }
        for (int i = 0; i < this.segmentCount; ++i) {
            // fraction is i/(segmentCount-1) in 16.16, running from 0 at the bottom segment to
            // 65536 at the top. segmentCount must be at least 2 here, or the divisor is zero.
            final int fraction = (int)(((long)((i < 0) ? (-(-i << 16)) : (i << 16)) << 16) / ((this.segmentCount - 1 < 0) ? (-(-(this.segmentCount - 1) << 16)) : (this.segmentCount - 1 << 16)));
            int color = 0;
            // In state 3 every segment is red, whatever the level.
            if (this.state == 3) {
                color = 16711680;
            }
            else if (i < litCount) {
                // 21845 is about a third of 65536. The lower third ramps green to yellow (fraction
                // times 3); the rest ramps yellow to red (scaled by 3/2). Example: fraction 43690
                // gives amount (43690-21845)*3/2 = 32767, about halfway to red.
                if (fraction < 21845) {
                    color = ColorUtil.blendColor(fraction * 3, 65280, 16776960);
                }
                else {
                    color = ColorUtil.blendColor((fraction - 21845) * 3 / 2, 16776960, 16711680);
                }
            }
            else if (FrameState.view.kind <= 3 && (FrameState.view.kind != 3 || FrameState.view.value <= 147456)) {
                if (FrameState.view.flag) {
                    color = 16711680;
                }
                else {
                    color = 6225920;
                }
            }
            else {
                color = 4144959;
            }
            graphics.setColor(color);
            // Index 0 sits at the bottom: the top edge is bounds.y plus (segmentCount - i - 1)
            // segment lengths.
            graphics.fillRect(this.bounds.x, this.bounds.y + (this.segmentCount - i - 1) * this.segmentLength, this.bounds.width, this.barSize);
        }
    }

    public final void paintHorizontal(final Graphics graphics) {
        if (Bitmap.dirty) {
            graphics.setClip(0, 0, Display.width * 2, Display.height * 2);
            Bitmap.dirty = false;
        }
        graphics.setColor(0);
        graphics.fillRect(this.bounds.x - 0, this.bounds.y - 0, this.bounds.width + 0, this.bounds.height + 0);
        FrameState.drawHorizontal(graphics, this.bounds);
        if (Bitmap.dirty) {
            graphics.setClip(0, 0, Display.width * 2, Display.height * 2);
            Bitmap.dirty = false;
        }
        // index of the highlighted segment: fixed-point level times segment count
        final int level = this.getLevel();
        // Multiplies the level by segmentCount and clamps the result to 0..segmentCount-1, so a
        // full level still names the last segment. Example: level 65536 with 8 segments gives 8,
        // clamped to 7.
        final int fixedCount = (this.segmentCount < 0) ? (-(-this.segmentCount << 16)) : (this.segmentCount << 16);
        final int product = (((level ^ fixedCount) & 0x8000000) != 0) ? (-(int)((long)-level * fixedCount >> 16)) : ((int)((long)level * fixedCount >> 16));
        final int segment = (product < 0) ? (-(-product >> 16)) : (product >> 16);
        int clamped;
        if (segment < 0) {
            clamped = 0;
        }
        else if (segment > this.segmentCount - 1) {
            clamped = this.segmentCount - 1;
        }
        else {
            clamped = segment;
        }
        final int highlighted = clamped;
        // previousPeak changes only when the highlight moves, so it keeps the last different
        // segment until the next move.
        if (this.peak != highlighted) {
            this.previousPeak = this.peak;
        }
        this.peak = highlighted;
        for (int i = 0; i < this.segmentCount; ++i) {
            final int rawFraction;
            final int fraction = ((rawFraction = (int)(((long)((i < 0) ? (-(-i << 16)) : (i << 16)) << 16) / ((this.segmentCount - 1 < 0) ? (-(-(this.segmentCount - 1) << 16)) : (this.segmentCount - 1 << 16)))) < 0) ? 0 : ((rawFraction > 65536) ? 65536 : rawFraction);
            int blendColor = 0;
            // The middle index has a fixed colour. Indexes below it blend by (32768 - fraction)*2,
            // reaching their second colour at index 0. Indexes above blend by (fraction -
            // 32768)*2, reaching theirs at the last index.
            if (i == this.segmentCount / 2) {
                blendColor = 16764166;
            }
            else if (i < this.segmentCount / 2) {
                blendColor = ColorUtil.blendColor((32768 - fraction) * 2, 12191, 8368127);
            }
            else {
                blendColor = ColorUtil.blendColor((fraction - 32768) * 2, 20224, 4194111);
            }
            if (i != highlighted) {
                // Every segment but the highlighted one is blended from grey 0x2F2F2F toward its
                // colour. Most go halfway (32768); the previous highlight goes three quarters
                // (49152), so it stays brighter.
                blendColor = ColorUtil.blendColor((i == this.previousPeak) ? 49152 : 32768, 3092271, blendColor);
            }
            graphics.setColor(blendColor);
            // Index 0 is drawn at the right end and later indexes move left.
            graphics.fillRect(this.bounds.x + (this.segmentCount - i - 1) * this.segmentLength, this.bounds.y, this.barSize, this.bounds.height);
        }
    }
}
