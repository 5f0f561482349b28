/*
 * Mutable rectangle with short fields. The constructor narrows its int arguments to short, so
 * values outside -32768..32767 wrap.
 */
package unnamed;

public final class Rect {
    public short x;
    public short y;
    public short width;
    public short height;

    public Rect(final int x, final int y, final int width, final int height) {
        this.x = (short)x;
        this.y = (short)y;
        this.width = (short)width;
        this.height = (short)height;
    }
}
