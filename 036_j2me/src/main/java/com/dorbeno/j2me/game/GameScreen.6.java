package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen layout that draws the loading wheel, timed icon highlights and boxes. Most of the
 * arithmetic is 16.16 fixed point, where 0x10000 stands for 1.0.
 */
public class GameScreen extends com.dorbeno.j2me.lib.gui.layout.Layout
implements com.dorbeno.j2me.lib.gui.control.ControlListener
{
	private Image backgroundImage;
	
	// Time used to decide when an icon is highlighted
	public int elapsed = 0;
	/**
	 * While true, drawHighlight draws nothing.
	 */
	public boolean paused = false;
	
	private static com.dorbeno.j2me.lib.gfx.Sprite centerSprite;
	public static com.dorbeno.j2me.lib.gfx.Sprite armLeft;
	public static com.dorbeno.j2me.lib.gfx.Sprite frameSprite;
	public static com.dorbeno.j2me.lib.gfx.Sprite armDisappointment;
	
	public static com.dorbeno.j2me.lib.gfx.Rect font;
	

    /**
     * Draws the spinning wheel background
     * @param g
     */
    public final void drawWheel(Graphics g, 
    		                     int elapsed, 
    		                     boolean loading)
    {
    	try
    	{    		
    		// Draw the background image first
    		g.drawImage(backgroundImage,
					    0, 0,
					    Graphics.TOP | Graphics.LEFT);

	        //Fixed point math
			int frameCount = (centerSprite.frameCount < 0) ? -(-centerSprite.frameCount << 16) : (centerSprite.frameCount << 16);
			// elapsed is a 16.16 progress value where 0x10000 spans every frame. With 12 frames
			// and elapsed 0x9000, position is 6.75, giving frame 6 and fraction 0xC000.
			int position = (((frameCount ^ elapsed) & 0x08000000) != 0) ?
			               -((int) (((long) -frameCount * elapsed) >> 16)) :
			               (int) (((long) frameCount * elapsed) >> 16);
			// Truncates toward zero, so negative positions round up rather than down.
			int spriteNumber = (position < 0) ? -(-position >> 16) : (position >> 16);
			
			// Fractional part between this sprite and the next one
			int fraction = position - ((spriteNumber < 0) ? -(-spriteNumber << 16) : (spriteNumber << 16));
			
			// Get the next sprite number
			int spriteNumber1 = spriteNumber + 1;
			
			// Make sure the sprite numbers don't roll over -
			// If they do go past the end then clamp them
			spriteNumber = (spriteNumber < 0) ? 0 : (spriteNumber > centerSprite.frameCount - 0x00000001) ? centerSprite.frameCount - 0x00000001 : spriteNumber;
			// Needs frameCount of at least 1; with 0 both indexes become -1. On the last frame
			// both indexes are equal, so the same frame is drawn twice.
			spriteNumber1 = (spriteNumber1 < 0) ? 0 : (spriteNumber1 > centerSprite.frameCount - 0x00000001) ? centerSprite.frameCount - 0x00000001 : spriteNumber1;
			
			// Get the y co-ordinate of the sprite
			int y = (com.dorbeno.j2me.lib.gfx.Viewport.height - 
					 centerSprite.getFrameHeight(spriteNumber)) / 2;
			// Raises the wheel above the vertical center by 50 units scaled to the screen.
			y -= com.dorbeno.j2me.lib.gfx.Viewport.scale(50);
			
			// While loading every sprite is drawn
			if(loading == true)
			{
				// The center sprite
				centerSprite.drawFrame(g,
				               spriteNumber,
                               (com.dorbeno.j2me.lib.gfx.Viewport.width - 
        	                    centerSprite.getFrameWidth(spriteNumber)) / 2,
                               y);
				
			}
			else
			{
				// Otherwise the last two sprites are skipped
				if(spriteNumber < centerSprite.frameCount - 2)
				{
					// The center sprite
					centerSprite.drawFrame(g,
					               spriteNumber,
                                   (com.dorbeno.j2me.lib.gfx.Viewport.width - 
        	                        centerSprite.getFrameWidth(spriteNumber)) / 2,
                                   y);
				}
			}
								
			// Half of the fraction
			int halfFraction = (((0x8000 ^ fraction) & 0x08000000) != 0) ?
			                   -((int) ((-32768L * fraction) >> 16)) :
			                   (int) ((32768L * fraction) >> 16);
			
			// Get the width and height of the sprite
			int frameWidth = centerSprite.getFrameWidth(spriteNumber);
			int frameHeight = centerSprite.getFrameHeight(spriteNumber);
			int widthFixed = (frameWidth < 0) ? -(-frameWidth << 16) : (frameWidth << 16);
			int heightFixed = (frameHeight < 0) ? -(-frameHeight << 16) : (frameHeight << 16);
			int spriteWidth = (((widthFixed ^ halfFraction) & 0x08000000) != 0) ?
			                  -((int) (((long) -widthFixed * halfFraction) >> 16)) :
			                  (int) (((long) widthFixed * halfFraction) >> 16);
			int spriteHeight = (((heightFixed ^ halfFraction) & 0x08000000) != 0) ?
			                   -((int) (((long) -heightFixed * halfFraction) >> 16)) :
			                   (int) (((long) heightFixed * halfFraction) >> 16);
			
			// Back to whole pixels. For an 80-pixel frame and fraction 0xC000, halfFraction is
			// 0x6000 and this gives 30, a 60-pixel clip, three quarters of the frame.
			spriteWidth = (spriteWidth < 0) ? -(-spriteWidth >> 16) : (spriteWidth >> 16);
			spriteHeight = (spriteHeight < 0) ? -(-spriteHeight >> 16) : (spriteHeight >> 16);
			
			// Restrict drawing to the area that grows with the fraction
			com.dorbeno.j2me.lib.gfx.Viewport.setClip((com.dorbeno.j2me.lib.gfx.Viewport.width / 2) - spriteWidth,
					  y + ((centerSprite.getFrameHeight(spriteNumber) / 2) - spriteHeight),
                      spriteWidth << 1, spriteHeight << 1);

	    	// The next frame is drawn only inside the centered clip, so it grows out of the middle
	    	// of the current frame as fraction goes from 0 to 1.
	    	if(loading == true)
	    	{
				// The next sprite in the list
				centerSprite.drawFrame(g,
				               spriteNumber1,
                               (com.dorbeno.j2me.lib.gfx.Viewport.width - 
        		                centerSprite.getFrameWidth(spriteNumber1)) / 2,
        		               y);
	    	}
	    	else
	    	{
				// Otherwise the last two sprites are skipped
				if(spriteNumber1 < centerSprite.frameCount - 2)
				{
					// The next sprite in the list
					centerSprite.drawFrame(g,
					               spriteNumber1,
	                               (com.dorbeno.j2me.lib.gfx.Viewport.width - 
	        		                centerSprite.getFrameWidth(spriteNumber1)) / 2,
	                               y);
				}
	    	}
    		
    		// Restore the clip
			com.dorbeno.j2me.lib.gfx.Viewport.resetClip();
    	}
    	catch (Exception e)
    	{
    		// Any exception skips the rest of the frame, including resetClip, so the clip set
    		// above stays in effect.
    		e.printStackTrace();
    	}
    }
    
	/**
	 * Highlights an icon if it's time has come
	 * @param g
	 * @param i
	 * @param x
	 * @param period
	 */
	public final void drawHighlight(Graphics g, com.dorbeno.j2me.lib.gfx.Sprite i, int x, int period)
	{
		// Don't do anything if paused
		if(paused == true)
		{
			return;
		}
		// Only draw if inside the period
		if((elapsed > x) && (elapsed < x + period))
		{
			// How far are we into the period (from 0 to 1);
			int timeRatio = (int) (((long) (elapsed - x) << 16) / period);
			
			// timeRatio runs from 0 to 0x10000 across the period. The range test above also keeps
			// period positive, so the division never sees zero.
			int heightStart1;
			
			int scale;
			
			// Work out whether we are turning on or off to get
			// the scale
			if(timeRatio < 0x8000)
			{
				// Rising half: scale is twice timeRatio (131072 is 2.0), so 0x4000 gives 0x8000
				// and 0x8000 gives the full 0x10000.
				scale = (((timeRatio ^ 0x20000) & 0x08000000) != 0) ?
				        -((int) ((-timeRatio * 131072L) >> 16)) :
				        (int) ((timeRatio * 131072L) >> 16);
				heightStart1 = (scale < 0) ? 0 : (scale > 0x10000) ? 0x10000 : scale;
			}
			else
			{
				// Falling half mirrors the rising one: 1.0 minus twice the time past the midpoint,
				// so 0xC000 gives 0x8000.
				scale = 65536 - ((((timeRatio - 0x8000) ^ 0x20000) & 0x08000000) != 0 ?
				        -((int) (((-timeRatio - 0x8000) * 131072L) >> 16)) :
				        (int) (((timeRatio - 0x8000) * 131072L) >> 16));
				heightStart1 = (scale < 0) ? 0 : (scale > 0x10000) ? 0x10000 : scale;
			}
						
			// Scale half the frame count
			int halfFrames = (i.frameCount / 2) + 1;
			int halfFixed = (halfFrames < 0) ? -(-halfFrames << 16) : (halfFrames << 16);
			// With 8 frames halfFrames is 5, so scale 0x8000 picks frame 2 and full scale picks
			// frame 5. Only frames up to frameCount / 2 + 1 are ever used.
			int halfHeight = (((heightStart1 ^ halfFixed) & 0x08000000) != 0) ?
			                 -((int) (((long) -heightStart1 * halfFixed) >> 16)) :
			                 (int) (((long) heightStart1 * halfFixed) >> 16);
			
			// Work out the sprite frame
			int spriteFrame = (halfHeight < 0) ? -(-halfHeight >> 16) : (halfHeight >> 16);

			// Make sure it doesn't go out of range
			spriteFrame = (spriteFrame < 0) ? 0 : (spriteFrame > i.frameCount - 0x00000001) ? i.frameCount - 0x00000001 : spriteFrame;
			
			// Fill the screen with the frame
			tileFill(g,
					 i,
                     spriteFrame,
                     0, 0,
                     com.dorbeno.j2me.lib.gfx.Viewport.width,
                     com.dorbeno.j2me.lib.gfx.Viewport.height,
                     com.dorbeno.j2me.lib.gfx.Colors.blend(heightStart1, 
            		                                           0x00000000, 
            		                                           -1));
		}
	}
	
	/**
	 * Draws a box from a dark color to a light color
	 * @param g Graphics
	 * @param rect The position and size of the box
	 */
	public final void drawGradientBox(Graphics g, com.dorbeno.j2me.lib.gfx.Rect rect)
	{
			// Set the graphics - do it the first time only
			if(com.dorbeno.j2me.lib.gfx.Sprite.clipChanged == true)
			{
				// The clip is twice the viewport in each direction, so it never cuts into a box.
				g.setClip(0, 0, com.dorbeno.j2me.lib.gfx.Viewport.width << 1, com.dorbeno.j2me.lib.gfx.Viewport.height << 1);
				com.dorbeno.j2me.lib.gfx.Sprite.clipChanged = false;
			}

			// Get the color
			int color = 0;
			// Reciprocal of the height in 16.16: 2^32 / (height << 16) = 65536 / height, so a
			// height of 64 gives 1024. Height must be 1 to 32767; zero throws ArithmeticException
			// and larger values overflow the shift.
			int slice = (int) (0x0000000100000000L / ((rect.height < 0) ? -(-rect.height << 16) : (rect.height << 16)));
			int darkColor = 0x400000;
			int lightColor = 0xAE2020;

			// Draw a line of that color
			for(int y = 0; y < rect.height; y++)
			{
				// How far down the box this line is
				int line = (y < 0) ? -(-y << 16) : (y << 16);
				// y times slice is y/height in 16.16, from 0 up to just under 0x10000 on the last
				// row.
				color = (((line ^ slice) & 0x08000000) != 0) ?
				        -((int) (((long) -line * slice) >> 16)) :
				        (int) (((long) line * slice) >> 16);
				
				// Set the color for this line
				g.setColor(com.dorbeno.j2me.lib.gfx.Colors.blend(color,
						darkColor,
						lightColor));
				
				// Draw the horizontal line
				g.fillRect(rect.x,
						   rect.y + y,
						   rect.width, 1);
			}
			
			g.setColor(0xFFFFFF);
			g.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
			// Filled rows run from rect.y to rect.y + height - 1, so this bottom line lands one
			// row below the gradient.
			g.drawLine(rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height);
	}
	
	/**
	 * Draws a labelled box
	 * @param g Graphics
	 * @param label String
	 * @param x int
	 * @param y int
	 * @param width int
	 * @param height int
	 * @param backColor 
	 * @param textColor
	 */
	public final static  void drawLabelBox(Graphics g,
			                                      String label,
			                                      int x,
			                                      int y,
			                                      int width,
			                                      int height,
			                                      int backColor,
			                                      int textColor)
	{
		// Get the dimensions of the label
		short labelWidth = com.dorbeno.j2me.lib.gui.layout.Theme.textFont.stringWidth(label);
		// The label is centered on the box; the center coordinates are cast to short, so they must
		// fit in that range.
		short labelHeight = com.dorbeno.j2me.lib.gui.layout.Theme.textFont.getHeight();
		
		// Draw the background
		g.setColor(backColor);
		g.fillRect(x, y, width, height);
		
		// Draw the outline
		g.setColor(textColor);
		// In MIDP drawRect covers width + 1 by height + 1 pixels, so the outline reaches one pixel
		// right of and below the fill.
		g.drawRect(x, y, width, height);
				
		// Draw the label
		com.dorbeno.j2me.lib.gui.layout.Theme.textFont.drawString(g,
                label,
                (short)(x + width / 2) - labelWidth / 2,
                (short)(y + height / 2) - labelHeight / 2,
                font);
	}    

}
