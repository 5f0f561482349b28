/*
 * Slides a GuiContainer by moving its clipRect origin from its starting position by a set distance
 * over a duration, using an eased curve. The caller invokes process once per frame, and it
 * advances by Application.lastFrameTime. At the end it sends finishEvent to ScreenStack when that
 * value is positive and removes itself through ScreenStack.finishTask. A separate static helper,
 * normalize, turns a 16.16 fixed-point 2D vector into unit length and returns its length.
 */
package com.dorbeno.j2me.lib.gui;

import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

public class Transition {

    private int elapsed;
    private int animLength;
    private GuiContainer target;
    /**
     * Stays 0 from the shown constructor, so no event fires unless it is set elsewhere.
     */
    private int finishEvent;
    private int startX;
    private int startY;
    private int distanceX;
    private int distanceY;

    /**
     * delay is stored negated as elapsed time, so it delays the start by that much. The start
     * position is read from target now, and distanceX and distanceY are the total offsets reached
     * at the end.
     */
    public Transition(int delay, int duration, GuiContainer target, int unused, int distanceX, int distanceY) {
        this.elapsed = -delay;
        this.animLength = duration;
        this.target = target;
        this.finishEvent = 0;
        this.startX = this.target.clipRect.x0;
        this.startY = this.target.clipRect.y0;
        this.distanceX = distanceX;
        this.distanceY = distanceY;
    }

    public Transition() {
    }

    /**
     * Advances by Application.lastFrameTime. Past the duration the tween removes itself and snaps to
     * the exact end position, which the eased steps can miss by rounding.
     */
    public final void process() {
        elapsed += Application.lastFrameTime;
        // The end check runs before the progress division. A zero duration therefore never
        // divides, since any positive elapsed already exceeds it and a non-positive one returns
        // below.
        if (elapsed > animLength) {
            if (finishEvent > 0) {
                ScreenStack.instance.handleEvent(finishEvent);
            }
            ScreenStack.finishTask(this);
            elapsed = animLength;
            target.clipRect.x0 = (short) (startX + distanceX);
            target.clipRect.y0 = (short) (startY + distanceY);
            return;
        }
        if (elapsed <= 0) {
            return;
        }
        // Scales the elapsed fraction by 2^22, so 50 of 200 gives 1048576 and the end gives
        // 4194304. The eased value times each distance, shifted right 16 with truncation toward
        // zero, is the offset.
        long progress = ((long) elapsed << 22) / animLength;
        int eased = FixedPoint.ease((int) progress);
        int offsetX = (eased * (distanceX)) < 0 ? -(-(eased * (distanceX)) >> 16) : (eased * (distanceX)) >> 16;
        target.clipRect.x0 = (short) (startX + offsetX);
        int offsetY = (eased * (distanceY)) < 0 ? -(-(eased * (distanceY)) >> 16) : (eased * (distanceY)) >> 16;
        target.clipRect.y0 = (short) (startY + offsetY);
    }

    /**
     * The components are 16.16 values, and dist is the squared length in the same format. At most
     * 16 counts as zero length, so both outputs are set to 0 and 0 is returned.
     */
    public static int normalize(int[] output, int[] input) {
        long dist = ((long) (input[0]) * (input[0]) >> 16) + ((long) (input[1]) * (input[1]) >> 16);
        int length;
        if (dist <= 16L) {
            output[1] = 0;
            output[0] = 0;
            return 0;
        }
        // Short vectors are scaled up and long ones down to keep fixed-point precision
        if (dist < 2097152L) {
            int[] big = new int[]{(input[0] < 0
                    ? -(-(input[0]) << 5)
                    : (input[0]) << 5), (input[1] < 0
                            ? -(-(input[1]) << 5)
                            : (input[1]) << 5)};
            int len2 = (int) (((long) (big[0]) * (big[0]) >> 16) + ((long) (big[1]) * (big[1]) >> 16));
            int mag = FixedPoint.sqrt_bits(len2);
            // 2^32 divided by the magnitude is its reciprocal in 16.16, so multiplying each
            // component by it divides by the length.
            int reciprocal = (int) (0x1_0000_0000L / mag);
            output[0] = ((big[0] ^ reciprocal) & 0x8000000) != 0 ? -(int) (((long) (-big[0]) * (long) reciprocal) >> 16) : (int) (((long) (big[0]) * (long) reciprocal) >> 16);
            output[1] = ((big[1] ^ reciprocal) & 0x8000000) != 0 ? -(int) (((long) (-big[1]) * (long) reciprocal) >> 16) : (int) (((long) (big[1]) * (long) reciprocal) >> 16);
            return mag >> 5;
        }
        int shifted = input[0] < 0
                ? -(-(input[0]) >> 8) : (input[0]) >> 8;
        // A squared length too large for an int is handled by shifting the components down by 8
        // first and multiplying the returned magnitude back up by 8.
        if (dist > 0x7FFFFFFFL) {
            int[] medium = new int[]{shifted, input[1] < 0
                        ? -(-(input[1]) >> 8) : (input[1]) >> 8};
            int len2 = (int) (((long) (medium[0]) * (medium[0]) >> 16) + ((long) (medium[1]) * (medium[1]) >> 16));
            int mag = FixedPoint.sqrt_bits(len2);
            int reciprocal = (int) (0x1_0000_0000L / mag);
            output[0] = ((medium[0] ^ reciprocal) & 0x8000000) != 0 ? -(int) (((long) (-medium[0]) * (long) reciprocal) >> 16) : (int) (((long) (medium[0]) * (long) reciprocal) >> 16);
            output[1] = ((medium[1] ^ reciprocal) & 0x8000000) != 0 ? -(int) (((long) (-medium[1]) * (long) reciprocal) >> 16) : (int) (((long) (medium[1]) * (long) reciprocal) >> 16);
            return mag << 8;
        }
        // Mid-range lengths fit without rescaling and are taken directly.
        length = FixedPoint.sqrt_bits((int) dist);
        int expanded = (int) (0x1_0000_0000L / length);
        output[0] = ((input[0] ^ expanded) & 0x8000000) != 0 ? -(int) (((long) (-input[0]) * (long) expanded) >> 16) : (int) (((long) (input[0]) * (long) expanded) >> 16);
        output[1] = ((input[1] ^ expanded) & 0x8000000) != 0 ? -(int) (((long) (-input[1]) * (long) expanded) >> 16) : (int) (((long) (input[1]) * (long) expanded) >> 16);
        return length;
    }
}
