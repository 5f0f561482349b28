/*
 * Thin drawing helpers over a MIDP Graphics, plus an integer colour blend that works per RGB
 * channel in 16.16 fixed point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GfxUtil
{	
	/*** PRIVATE VARS ***/
	
	private static int color = 0xFFFFFFFF;
	
	
	/*** PUBLIC FUNCTIONS ***/
	
	public static final void drawCross(Graphics g, int x, int y) 
	{
		g.drawLine(x - 1, y, x + 1, y);
		g.drawLine(x, y - 1, x, y + 1);
	}
	
	public static final void setDrawColor(Graphics g, int rgb)
	{
		// The alpha byte is forced to 255, and the value is kept in color before it goes to
		// setColor.
		color = 255 << 24 | rgb;
		g.setColor(color);
	}
	
	public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
	
	// blends from c1 towards c2 by the 16.16 fixed-point factor p
	public static final int blendColor(int p, int c1, int c2)
	{
		// Each channel's difference c2-c1 is scaled by p and added back to c1, so p 0 gives c1 and
		// 65536 gives c2. With p 32768, blending 0x000000 towards 0xFF0000 gives 0x7F0000 because
		// 127.5 truncates, and the result has no alpha byte.
		int r = ((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF);
		int g = ((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF);
		int b = (c2 & 0xFF) - (c1 & 0xFF);
		
		r = r < 0 ? -(-r << 16) : r << 16;
		g = g < 0 ? -(-g << 16) : g << 16;
		b = b < 0 ? -(-b << 16) : b << 16;
		
		r = ((r ^ p) & 0x8000000) != 0 ? -(int)(((long)(-r) * p) >> 16) : (int)(((long)r * p) >> 16);
		g = ((g ^ p) & 0x8000000) != 0 ? -(int)(((long)(-g) * p) >> 16) : (int)(((long)g * p) >> 16);
		b = ((b ^ p) & 0x8000000) != 0 ? -(int)(((long)(-b) * p) >> 16) : (int)(((long)b * p) >> 16);
		
		return (((((r < 0 ? -(-r >> 16) : r >> 16) + ((c1 >> 16) & 0xFF)) & 0xFF) << 16) |
				
				((((g < 0 ? -(-g >> 16) : g >> 16) + ((c1 >> 8) & 0xFF)) & 0xFF) << 8) |
				
				(((b < 0 ? -(-b >> 16) : b >> 16) + (c1 & 0xFF)) & 0xFF));
	}
}
