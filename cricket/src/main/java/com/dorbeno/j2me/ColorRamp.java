/*
 * Draws a vertical bar of equal steps filled from the bottom by a 16.16 level, plus a second
 * painter that picks out one step as a moving marker. init fixes the geometry, then setStart,
 * setEnd, setAlert and reset choose the mode that getValue reads: 0 empty, 1 live from current, 2
 * frozen at the end value, 3 alert. range must be set nonzero before modes 1 or 2 are read, and
 * steps must exceed 1 before painting, since both are divisors.
 */
package com.dorbeno.j2me;

import unnamed.*;

import javax.microedition.lcdui.Graphics;

public final class ColorRamp
{
    public Rect bounds;
    public int stepSize;
    public int barHeight;
    public int steps;
    public int mode;
    private int startValue;
    public int current;
    public int range;
    private int endValue;
    
    private int prevIndex;
    private int index;
    
    public ColorRamp() {
        this.mode = 0;
        this.index = -1;
        this.prevIndex = -1;
    }
    
    public final void init(final int x, final int y, final int width, final int height, final int steps) {
        this.bounds = new Rect(x, y, width, height);
        // Height is trimmed to a whole number of steps and each bar leaves a one-pixel gap; e.g.
        // height 100 with 7 steps gives stepSize 14, barHeight 13 and height 98.
        this.stepSize = this.bounds.height / steps;
        this.barHeight = this.stepSize - 1;
        this.steps = steps;
        this.bounds.height = this.stepSize * this.steps;
    }
    
    public final void reset() {
        this.mode = 0;
        this.current = 0;
        this.startValue = 0;
        this.endValue = 0;
    }
    
    public final void setStart(final int val) {
        this.startValue = val;
        this.mode = 1;
    }
    
    public final void setEnd(final int val) {
        this.endValue = val;
        this.mode = 2;
    }
    
    public final void setAlert() {
        this.mode = 3;
    }
    
    // 16.16 fill level; values past full fold back down, clamped to 0..65536
    public final int getValue() {
        if (this.mode == 3) {
            return 16384;
        }
        if (this.mode == 2) {
            int ratio = (int)(((long)(this.endValue - this.startValue) << 16) / this.range);
            if (ratio > 65536) {
                // Folding example: a ratio of 70000 becomes 131072 - 70000 + 2048 = 63120, which
                // then passes the clamp to 0..65536.
                ratio = 131072 - ratio + 2048;
                if (ratio < 0) {
                    ratio = 0;
                }
                else if (ratio > 65536) {
                    ratio = 65536;
                }
            }
            else {
                if (ratio < 0) {
                    ratio = 0;
                }
                else if (ratio > 65536) {
                    ratio = 65536;
                }
            }
            return ratio;
        }
        if (this.mode == 1) {
            // Live mode measures current against the start value; the frozen mode above does the
            // same with the stored end value instead.
            int ratio = (int)(((long)(this.current - this.startValue) << 16) / this.range);
            if (ratio > 65536) {
                ratio = 131072 - ratio + 2048;
                if (ratio < 0) {
                    ratio = 0;
                }
                else if (ratio > 65536) {
                    ratio = 65536;
                }
            }
            else {
                if (ratio < 0) {
                    ratio = 0;
                }
                else if (ratio > 65536) {
                    ratio = 65536;
                }
            }
            return ratio;
        }
        return 0;
    }
    
    public final void paint(final Graphics graphics) {
        if (ImageSequence.clipDirty) {
            graphics.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
            ImageSequence.clipDirty = false;
        }
        graphics.setColor(0);
        // A one-pixel border in color 0 surrounds the whole bar before the steps are drawn over
        // it.
        graphics.fillRect(this.bounds.x - 1, this.bounds.y - 1, this.bounds.width + 2, this.bounds.height + 2);
        // fixed-point multiply of the fill level by the step count, then take the integer part
        final int value = this.getValue();
        final int fixedSteps = (this.steps < 0) ? (-(-this.steps << 16)) : (this.steps << 16);
        final int scaled = (((value ^ fixedSteps) & 0x8000000) != 0) ? (-(int)((long)-value * fixedSteps >> 16)) : ((int)((long)value * fixedSteps >> 16));
        final int level = (scaled < 0) ? (-(-scaled >> 16)) : (scaled >> 16);
        // E.g. value 32768 with 10 steps gives scaled 327680 and level 5, so the five bottom bars
        // are filled; the count is clamped to 0..steps.
        final int filledSteps = (level < 0) ? 0 : ((level > this.steps) ? this.steps : level);
        for (int i = 0; i < this.steps; ++i) {
            // Position runs from 0 for the bottom bar to 65536 for the top one and picks the blend
            // within each half; alert mode paints every bar one fixed color, and unfilled bars get
            // another fixed color.
            final int position = (int)((i << 16) * 65536L / (this.steps - 1 << 16));
            final int color = (this.mode == 3) ? 16711680 : ((i < filledSteps) ? ((position < 32768) ? ColorBlend.blendColor(position * 2, 127, 32767) : ColorBlend.blendColor((position - 32768) * 2, 32767, 11522047)) : 4144959);
            graphics.setColor(color);
            // Bar i is placed from the bottom up, so bar 0 occupies the lowest slot.
            graphics.fillRect(this.bounds.x, this.bounds.y + (this.steps - i - 1) * this.stepSize, this.bounds.width, this.barHeight);
        }
    }
    
    public final void paintWithMarker(final Graphics graphics) {
        if (ImageSequence.clipDirty) {
            graphics.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
            ImageSequence.clipDirty = false;
        }
        graphics.setColor(0);
        graphics.fillRect(this.bounds.x - 1, this.bounds.y - 1, this.bounds.width + 2, this.bounds.height + 2);
        // fixed-point multiply of the fill level by the step count, then take the integer part
        final int value = this.getValue();
        final int fixedSteps = (this.steps < 0) ? (-(-this.steps << 16)) : (this.steps << 16);
        final int scaled = (((value ^ fixedSteps) & 0x8000000) != 0) ? (-(int)((long)-value * fixedSteps >> 16)) : ((int)((long)value * fixedSteps >> 16));
        final int level = (scaled < 0) ? (-(-scaled >> 16)) : (scaled >> 16);
        // The marker is clamped to 0..steps-1 so a full level still lands on the top bar;
        // prevIndex keeps the last different marker index across calls.
        final int markerIndex = (level < 0) ? 0 : ((level > this.steps - 1) ? (this.steps - 1) : level);
        if (this.index != markerIndex) {
            this.prevIndex = this.index;
        }
        this.index = markerIndex;
        for (int i = 0; i < this.steps; ++i) {
            final int rawPosition;
            int position = (rawPosition = (int)((i << 16) * 65536L / (this.steps - 1 << 16))) < 0 ? 0 : ((rawPosition > 65536) ? 65536 : rawPosition);
            int baseColor;
            // The middle bar has a fixed color; bars below and above it blend by their distance
            // from the middle, rescaled to 0..65536 over each half.
            if (i == this.steps / 2) {
                baseColor = 16764166;
            }
            else if (i < this.steps / 2) {
                position = (32768 - position) * 2;
                baseColor = ColorBlend.blendColor(position, 12191, 8368127);
            }
            else {
                position = (position - 32768) * 2;
                baseColor = ColorBlend.blendColor(position, 20224, 4194111);
            }
            int blendColor = 0;
            if (i != markerIndex) {
                // Every bar except the marker is blended with a fixed color, at 49152 for the bar
                // the marker last left and 32768 for the rest, so only the marker shows its base
                // color unchanged.
                position = ((i == this.prevIndex) ? 49152 : 32768);
                blendColor = ColorBlend.blendColor(position, 3092271, baseColor);
            }
            else {
                blendColor = baseColor;
            }
            graphics.setColor(blendColor);
            graphics.fillRect(this.bounds.x, this.bounds.y + (this.steps - i - 1) * this.stepSize, this.bounds.width, this.barHeight);
        }
    }
}
