package com.dorbeno.j2me;

public class ScaleRatio {
    
    public int state = -1;
    public int stateTime, stateDuration;
    
    /** Get the fixed point scale ratio, where (1 << 16) represents
     * 1.0, or 100%. */
    public final int progress() {
        // A denominator of zero or below falls back to 1.0 instead of dividing by it.
        if(stateDuration > 0)
            return (int) (((long) stateTime << 16) / stateDuration);
        else return 1 << 16;
    }
    
    /** Get the array <code>index</code> corresponding to the percentage
     * value of the list of <code>count</code> entries, truncated to an
     * integer and clamped to the list. */
    public final int frameIndex(int count) {
        int ratio = progress();
        // The count is made 16.16 so the fixed-point multiply gives count*ratio.
        int scaled = count << 16, i;
        // fixed point multiply
        if (((scaled ^ ratio) & 134217728) != 0) {
            i = -(int) ((long) -scaled * ratio >> 16);
        } else {
            i = (int) ((long) scaled * ratio >> 16);
        }
        // back to an integer, clamped to the list bounds
        if ( (i = (i < 0 ? -((-i) >> 16) : i >> 16)) < 0) i = 0;
        else if (i > count - 1) i = count - 1;
        return i;
    }
}
