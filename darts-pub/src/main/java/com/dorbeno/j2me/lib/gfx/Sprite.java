/*
 * Holds one sprite's frames as rows of shorts in frameData, together with the images those frames
 * are cut from, and draws a frame clipped to a rectangle. Bit 0x2 of flags selects the row layout:
 * 4 shorts (offsetX, offsetY, width, height) or 8 shorts (offsetX, offsetY, blitWidth, blitHeight,
 * pivotX, pivotY, width, height). setFrame writes and the getters read that layout. names keeps
 * image paths whose positions match the slots in images, which lets releaseImages drop images and
 * reloadImages load them again by path. draw adds the pivot and copies the canvas clip, and
 * drawClipped intersects the frame with that clip before calling drawRegion.
 */
package com.dorbeno.j2me.lib.gfx;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.lib.sys.FixedMath;

public final class Sprite
{
	byte flags;
	public int frameCount;
	public short[] frameData;
	public Vector names = new Vector();
	public Image[] images;
	public byte[] imageIndices;
	public byte stride;

	public final void init(byte flags, int frameCount, 
												int imageCount)
	{
		this.flags = flags;
		
		this.frameCount = frameCount;
		// Example: 3 frames need 24 shorts with bit 0x2 set and 12 without it.
		stride = (byte) ((flags & 0x2) != 0 ? 8 : 4);
		frameData = new short[(this.frameCount * stride)]; 
			
		if (imageCount > 1)
		{
			// With a single image, imageIndices stays null and getImage always uses slot 0.
			imageIndices = new byte[this.frameCount];
		}
		images = new Image[imageCount];
	}

	/**
	 * In both layouts this returns the stored width (slot 2 or 6), which drawClipped uses as the
	 * frame width. By contrast, getWidth2 reads slot 2, which holds blitWidth in the 8-short
	 * layout.
	 */
	public final short getSrcX(int frame)
	{
		if ((flags & 0x2) != 0)
		{
			return frameData[(frame * stride + 6)];
		}
		return frameData[(frame * stride + 2)];
	}

	public final short getSrcY(int frame)
	{
		if ((flags & 0x2) != 0)
		{
			return frameData[(frame * stride + 7)];
		}
		return frameData[(frame * stride + 3)];
	}

	public final short getOffsetX(int frame)
	{
		return frameData[((frame * stride) + 0)];
	}

	public final short getOffsetY(int frame)
	{
		return frameData[((frame * stride) + 1)];
	}

	public final short getWidth2(int frame)
	{
		return frameData[((frame * stride) + 2)];
	}

	public final short getHeight2(int frame)
	{
		return frameData[((frame * stride) + 3)];
	}
	
	private short getPivotX(int frame)
	{
		if ((flags & 0x2) != 0)
		{
			return frameData[((frame * stride) + 4)];
		}
		return 0;
	}

	private short getPivotY(int frame)
	{
		if ((flags & 0x2) != 0)
		{
			return frameData[((frame * stride) + 5)];
		}
		return 0;
	}

	public final void setFrame(int frame, 
							   int offsetX, 
							   int offsetY, 
							   int width2, 
							   int height2, 
							   int pivotX, 
							   int pivotY, 
							   int blitWidth, 
							   int blitHeight)
	{
		if ((2 & flags) != 0)
		{
			frameData[(frame * stride + 0)] = (short) offsetX;
			frameData[(frame * stride + 1)] = (short) offsetY;
			frameData[(frame * stride + 4)] = (short) pivotX;
			frameData[(frame * stride + 5)] = (short) pivotY;
			frameData[(frame * stride + 2)] = (short) blitWidth;
			frameData[(frame * stride + 3)] = (short) blitHeight;
			frameData[(frame * stride + 6)] = (short) width2;
			frameData[(frame * stride + 7)] = (short) height2;
		}
		else
		{
			frameData[(frame * stride + 0)] = (short) offsetX;
			frameData[(frame * stride + 1)] = (short) offsetY;
			frameData[(frame * stride + 2)] = (short) width2;
			frameData[(frame * stride + 3)] = (short) height2;
		}

	}

	/**
	 * A path already present keeps its index, so frames sharing one file share one image slot.
	 */
	public final int getOrAddName(String path)
	{
		int index;
		if ((index = indexOfName(path)) == -1)
		{
			index = names.size();
			names.addElement(path);
		}
		return index;
	}

	public final int indexOfName(String name)
	{
		for (int i = 0; i < names.size(); i++)
		{
			String n;
			if ((n = (String) names.elementAt(i)).equals(name))
				return i;
		}
		return -1;
	}

	public final Image getImage(int frame)
	{
		if (imageIndices == null)
		{
			return images[0];
		}
		return images[imageIndices[frame]];
	}

	public static final Sprite loadSprite(String path)
	{
		Sprite spr = new Sprite();
		// The leading slash is dropped for the stored name and added back when loading, matching
		// how findLoadedImage compares names with a "/" prefix.
		if (path.startsWith("/"))
			path = path.substring(1, path.length());
		spr.names = new Vector();
		spr.getOrAddName(path);
		spr.init((byte) 0, 1, 1);
		spr.images[0] = SpriteSheet.loadImage("/" + path);
		// If the image fails to load, the frame gets zero size and drawClipped returns at the null
		// image check.
		if (spr.images[0] != null)
			spr.setFrame(0, 0, 0, spr.images[0].getWidth(), spr.images[0]
					.getHeight(), 0, 0, 0, 0);
		else
			spr.setFrame(0, 0, 0, 0, 0, 0, 0, 0, 0);
		
		return spr;
	}

	public final void releaseImages()
	{
		for (int i = 0; i < images.length; i++)
		{
			images[i] = null;
		}
	}

	public final void reloadImages()
	{
		for (int i = 0; i < names.size(); i++)
		{
			String path = (String) names.elementAt(i);
			// Only empty slots are loaded, so images still held are kept.
			if (images[i] == null)
				images[i] = SpriteSheet.loadImage("/" + path);
		}
	}

	private static int[] viewRect = new int[4];

	public final void draw(Graphics g, int frame, int x, int y)
	{
		if ((2 & flags) != 0)
		{
			x += getPivotX(frame);
			y += getPivotY(frame);
		}
		// viewRect is a single static buffer, overwritten by every draw call.
		viewRect[0] = ScaledCanvas.clipRect.x;
		viewRect[1] = ScaledCanvas.clipRect.y;
		viewRect[2] = ScaledCanvas.clipRect.width;
		viewRect[3] = ScaledCanvas.clipRect.height;
			
		drawClipped(g, frame, x, y, viewRect);
	}

	private static int[] drawRect = new int[4];
	public static boolean clipDirty = false;

	public final void drawClipped(Graphics g, int frame, int x, int y, int[] rect)
	{
		try
		{
			if (getImage(frame) == null)
				return;

			int xClip = rect[0];
			int yClip = rect[1];
			int wClip = rect[2];
			int hClip = rect[3];

			// The visible rectangle is the overlap of the frame at (x, y) with the clip. Example:
			// x = -5, width 20 and a clip from 0 with width 100 give left 0 and width 15, and the
			// source starts 5 pixels further in.
			drawRect[0] = FixedMath.max(x, xClip);
			drawRect[1] = FixedMath.max(y, yClip);

			int wx = getOffsetX(frame) + getSrcX(frame);
			int wy = getOffsetY(frame) + getSrcY(frame);

			// limit the frame to the bounds of its source image
			if (wx > getImage(frame).getWidth())
			{
				// The width is cut to what is left of the image after the offset.
				wx = getImage(frame).getWidth();
				drawRect[2] = (wx - getOffsetX(frame));
			}
			else
			{
				drawRect[2] = getSrcX(frame);
			}
			if (wy > getImage(frame).getHeight())
			{
				wy = getImage(frame).getHeight();
				drawRect[3] = (wy - getOffsetY(frame));
			}
			else
			{
				drawRect[3] = getSrcY(frame);
			}

			int x1 = FixedMath.min(x + drawRect[2], xClip + wClip);
			int y1 = FixedMath.min(y + drawRect[3], yClip + hClip);

			drawRect[2] = x1 - drawRect[0];
			drawRect[3] = y1 - drawRect[1];

			if ((drawRect[2] <= 0) || (drawRect[3] <= 0))
				return;

			// When clipDirty is set, the next draw resets the clip to twice the screen size and
			// clears the flag.
			if (clipDirty)
			{
				g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
				clipDirty = false;
			}

			g.drawRegion(getImage(frame), getOffsetX(frame)
					+ (drawRect[0] - x), getOffsetY(frame) + (drawRect[1] - y),
					drawRect[2], drawRect[3], 0, drawRect[0], drawRect[1], Graphics.TOP|Graphics.LEFT);
		}
		catch (Exception e)
		{
		}
	}
}
