package com.dorbeno.j2me.lib.gfx;

public final class ClipRect {

    public short x0;
    public short y0;
    public short w;
    public short h;

    /**
     * Values are narrowed to short, so anything outside -32768..32767 wraps.
     */
    public ClipRect(int x, int y, int width, int height) {
        this.x0 = (short)x;
        this.y0 = (short)y;
        this.w = (short)width;
        this.h = (short)height;
    }

    /** Moves this rect by the origin of another. */
    public void translate(ClipRect r) {
        x0 += r.x0;
        y0 += r.y0;
    }

    /** Undoes translate. */
    public void untranslate(ClipRect r) {
        x0 -= r.x0;
        y0 -= r.y0;
    }

    /** True when the point lies inside, the right and bottom edges excluded. */
    public boolean contains(int x, int y) {
        return x >= x0 && y >= y0 && x < x0 + w && y < y0 + h;
    }
}
