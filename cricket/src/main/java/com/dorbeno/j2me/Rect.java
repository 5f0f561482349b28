package com.dorbeno.j2me;

/**
 * A rectangle: position and size. Written from its callers (none of this program's parts holds it).
 */
public final class Rect
{
	public int x, y, width, height;
	
	public Rect(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
