package com.dorbeno.j2me.lib.gfx;

public final class Rect {

    public short x;
    public short y;
    public short width;
    public short height;

    /**
     * Values are narrowed to short, so anything outside -32768..32767 wraps.
     */
    public Rect(int x, int y, int width, int height) {
        this.x = (short)x;
        this.y = (short)y;
        this.width = (short)width;
        this.height = (short)height;
    }
}
