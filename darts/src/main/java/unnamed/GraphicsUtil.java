/*
 * Drawing helpers for the canvas: a diagonal hatch over a rectangle, and gradient fills built from
 * one-pixel strips. blendColor sets each strip's colour by interpolating each RGB channel by a
 * 16.16 fraction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil
{
	public static final void drawHatch( Graphics g, int color, int x, int y, int w, int h )
	{
		g.setClip( x, y, w, h );
		Sprite.clipActive = true;

		g.setColor( color );		
		for ( int i = 0 ; i < w ; i+=2 )
		{
			// Each line runs down-right at 45 degrees from the top edge, and the clip set above
			// trims the part that overruns the rectangle.
			g.drawLine( x + i, y, x + i + w, y + w );
		}
		for ( int j = 0 ; j < h ; j+=2 )
		{
			g.drawLine( x, y + j, x + h, y + j + h );
		}
	}
	
	public static final void fillGradient( Graphics g, int x, int y, int w, int h, int c0, int c1, int mode )
	{
		int t;
	
		if ( mode == 0 ) 
		{
			for ( t = 0 ; t < w ; t++ )
			{
				g.setColor( GraphicsUtil.blendColor( MathUtil.divide( t << 16, w << 16 ), c0, c1 ) );
				g.fillRect( x + t, y, 1, h );
			}
		}
		else 
		{
			for ( t = 0 ; t < h ; t++ )
			{
				g.setColor( GraphicsUtil.blendColor( MathUtil.divide( t << 16, h << 16 ), c0, c1 ) );
				g.fillRect( x, y + t, w, 1 );
			}
		}
	}
	
	public static final int blendColor( int t, int c0, int c1 )
	{
		int dr = ( c1 >> 16 & 0xff ) - ( c0 >> 16 & 0xff );
		int dg = ( c1 >> 8  & 0xff ) - ( c0 >> 8  & 0xff );
		int db = ( c1       & 0xff ) - ( c0       & 0xff );
		
		// fixed-point to integer, rounding toward zero
		int rt = MathUtil.multiply( dr << 16, t );
		// Example: red going from 0 to 255 at t = 0x8000 (one half) gives 127, and going from 255
		// to 0 gives -127, so truncation is symmetric. The & 0xff after adding keeps each channel
		// within one byte.
		rt = rt < 0 ? -( -rt >> 16 ) : rt >> 16;
		int gt = MathUtil.multiply( dg << 16, t );
		gt = gt < 0 ? -( -gt >> 16 ) : gt >> 16;
		int bt = MathUtil.multiply( db << 16, t );
		bt = bt < 0 ? -( -bt >> 16 ) : bt >> 16;

		return ((( c0 >> 16 & 0xff ) + rt) & 0xff) << 16 |
			((( c0 >> 8  & 0xff ) + gt) & 0xff) << 8 |
			 (( c0       & 0xff ) + bt) & 0xff;
	}
}
