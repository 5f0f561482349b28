package unnamed;

/**
 * A rectangle in screen pixels: the area a widget lays itself out in.
 */
public class Area
{
    public short x;
    public short y;
    public short width;
    public short height;
}
