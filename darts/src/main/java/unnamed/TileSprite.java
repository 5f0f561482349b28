/*
 * Paints one frame of a sprite sheet at the widget's position, optionally topped by a frame from a
 * second sheet, both clipped to the canvas screen rectangle. The widget's size is taken from the
 * first frame when it is built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileSprite extends Widget
{
	public Sprite tileSet;
	public int tileIndex = 0;
	public Sprite overlaySet;
	public int overlayIndex = 0;
	/**
	 * One shared array for every instance, refilled from the screen rectangle before each draw.
	 */
	public static int clipBuffer[] = new int[ 4 ];

	public TileSprite( Sprite tileSet, int tileIndex )
	{
		this.tileSet = tileSet;
		this.tileIndex = tileIndex;
		bounds.width = this.tileSet.getWidth( this.tileIndex );
		bounds.height = this.tileSet.getHeight( this.tileIndex );
	}

	public TileSprite( Sprite tileSet, int tileIndex, Sprite overlaySet, int overlayIndex )
	{
		this.tileSet = tileSet;
		this.tileIndex = tileIndex;
		bounds.width = this.tileSet.getWidth( this.tileIndex );
		bounds.height = this.tileSet.getHeight( this.tileIndex );
		this.overlaySet = overlaySet;
		this.overlayIndex = overlayIndex;
	}

	public final void paint( Graphics g )
	{
		clipBuffer[ 0 ] = MainCanvas.screenRect.x;
		clipBuffer[ 1 ] = MainCanvas.screenRect.y;
		clipBuffer[ 2 ] = MainCanvas.screenRect.width;
		clipBuffer[ 3 ] = MainCanvas.screenRect.height;
		tileSet.draw( g, tileIndex, bounds.x, bounds.y, clipBuffer );

		// The overlay is drawn only when its index is a valid frame, so a negative index turns it
		// off.
		if ( overlaySet != null && overlayIndex >= 0 && overlayIndex < overlaySet.frameCount )
		{
			overlaySet.draw( g, overlayIndex, bounds.x, bounds.y, clipBuffer );
		}
	}
}
