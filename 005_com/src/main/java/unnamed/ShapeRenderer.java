package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shape renderer.
 */
final public class ShapeRenderer {

	private static int currentColor = 0xFFFFFFFF;
	/**
	 * Draw a cross.
	 * 
	 * @param g
	 *            Graphics.
	 * @param x
	 *            X.
	 * @param y
	 *            Y.
	 */
	public static final void drawCross( Graphics g, int x, int y ) {
		if ( Picture.ready ) {
			g.setClip( 0, 0, GameView.screenWidth * 2, GameView.screenHeight * 2 );
			Picture.ready = false;
		}
		g.drawLine( x - 1, y, x + 1, y );
		g.drawLine( x, y - 1, x, y + 1 );
	}

	/**
	 * Set the graphics paint color, forced opaque.
	 * 
	 * @param g
	 *            Graphics.
	 * @param color
	 *            Color.
	 */
	public static final void setColor( Graphics g, int color ){
		// Forced opaque; the top byte is always 0xFF whatever color passes in.
		ShapeRenderer.currentColor = 0xff000000 | color;
		g.setColor( currentColor );
		
	}
	
	/**
	 * Fill a triangle.
	 * 
	 * @param g
	 *            Graphics.
	 * @param x1
	 *            X coordinate of vertex A.
	 * @param y1
	 *            Y coordinate of vertex A.
	 * @param x2
	 *            X coordinate of vertex B.
	 * @param y2
	 *            Y coordinate of vertex B.
	 * @param x3
	 *            X coordinate of vertex C.
	 * @param y3
	 *            Y coordinate of vertex C.
	 */
	public static final void fillTriangle( Graphics g,
			int x1, int y1, int x2, int y2, int x3, int y3 ) {
		
			if ( Picture.ready ) {
				g.setClip( 0, 0, GameView.screenWidth * 2, GameView.screenHeight * 2 );
				Picture.ready = false;
			}
			g.fillTriangle( x1, y1, x2, y2, x3, y3 );
	}

	/**
	 * Fill a hatched rectangle.
	 * 
	 * @param g
	 *            Graphics.
	 * @param RGB
	 *            Line color.
	 * @param posx
	 *            X.
	 * @param posy
	 *            Y.
	 * @param texSizeX
	 *            Width.
	 * @param texSizeY
	 *            Height.
	 */
	public static final void fillHatched( Graphics g, int RGB,
			int posx, int posy, int texSizeX, int texSizeY ) {

		// The clip is narrowed to the rectangle and Picture.ready is set, so the next drawer
		// widens the clip again before drawing.
		g.setClip( posx, posy, texSizeX, texSizeY);
		Picture.ready = true;
		g.setColor( RGB );
		
		
		// Diagonal lines every 2 pixels from the top edge, then from the left edge. Anything
		// outside the rectangle is cut by the clip.
		for ( int x = 0 ; x < texSizeX ; x += 2 ) {
			g.drawLine( posx + x,
					posy,
					posx + x + texSizeX,
					posy + texSizeX );
		}
		for ( int y = 0 ; y < texSizeY ; y += 2 ) {
			g.drawLine( posx,
					posy + y,
					posx + texSizeY,
					posy + y + texSizeY );
		}
	}

	/**
	 * Blend colors.
	 * 
	 * @param blend
	 *            How to blend (16.16 fixed point).
	 * @param color1
	 *            Color 1.
	 * @param color2
	 *            Color 2.
	 * @return Blended color.
	 */
	public static final int blendColor( int blend, int color1, int color2 ) {
		// Per-channel difference color2 minus color1, from -255 to 255.
		int r = ((color2 >> 16) & 0xFF) - ((color1 >> 16) & 0xFF);
		int g = ((color2 >> 8) & 0xFF) - ((color1 >> 8) & 0xFF);
		int b = (color2 & 0xFF) - (color1 & 0xFF);
		// 16.16 fixed-point multiply, then truncate toward zero
		int fixedR = r << 16;
		// Difference times blend in 16.16, truncated toward zero. Example: blend 0x8000 (0.5), red
		// 0 to 255 gives 127.5, so 127.
		r = ((fixedR ^ blend) & 0x8000000) != 0
				? -(int) ((long) -fixedR * blend >> 16)
				: (int) ((long) fixedR * blend >> 16);
		r = r < 0 ? -(-r >> 16) : r >> 16;
		int fixedG = g << 16;
		g = ((fixedG ^ blend) & 0x8000000) != 0
				? -(int) ((long) -fixedG * blend >> 16)
				: (int) ((long) fixedG * blend >> 16);
		g = g < 0 ? -(-g >> 16) : g >> 16;
		int fixedB = b << 16;
		b = ((fixedB ^ blend) & 0x8000000) != 0
				? -(int) ((long) -fixedB * blend >> 16)
				: (int) ((long) fixedB * blend >> 16);
		b = b < 0 ? -(-b >> 16) : b >> 16;
		// Added back to color1 and masked to 8 bits. Blend 0 gives color1 and 0x10000 gives
		// color2. Any alpha byte is dropped.
		r = (r + ((color1 >> 16) & 0xFF)) & 0xFF;
		g = (g + ((color1 >> 8) & 0xFF)) & 0xFF;
		b = (b + (color1 & 0xFF)) & 0xFF;

		return (r << 16) | (g << 8) | b;
	}
}
