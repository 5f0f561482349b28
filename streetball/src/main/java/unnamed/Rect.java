/*
 * A rectangle in 16-bit fields; the constructor narrows its size arguments to short.
 */
package unnamed;

public final class Rect
{
	public short x = 0;
	public short y = 0;
	public short width;
	public short height;
	
	public Rect(int x2, int y2, int width, int height)
	{
		this.width = (short)width;
		this.height = (short)height;
	}
}
