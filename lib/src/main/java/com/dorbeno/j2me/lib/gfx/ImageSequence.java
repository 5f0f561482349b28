/*
 * Holds a sprite strip: one or more source images (pages) plus, for each frame, a record in a flat
 * short array that picks the region of a page to draw. setup must run before anything else,
 * because it sizes clipRects, imageIndex and imageFrame; setRect or the create factories then fill
 * the records, and getImage maps a frame to its page. The draw methods intersect a frame's box
 * with a target area, usually BaseScreen.visibleRect, and call drawRegion. The dirty variants keep
 * the last drawn area in a caller's int array, so redrawing or restoring the background is skipped
 * when nothing changed. The static clip, tempClip and clipSet are shared by every instance.
 */
package com.dorbeno.j2me.lib.gfx;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSequence
{
	/**
	 * When true, drawImageTrans draws without first testing whether the frame overlaps the visible
	 * area; the other draw methods do not read it.
	 */
	public static boolean doNotClip = false;
	/**
	 * When true, drawImageDirty draws even if the computed area and frame match the caller's dirty
	 * record.
	 */
	public static boolean forceRedraw = false;

	/**
	 * Slot offsets inside one frame's record; a frame's record starts at frame * clipRectsStride
	 * in clipRects.
	 */
	public static final int IS_X = 0;
	public static final int IS_Y = 1;

	public static final int IS_WIDTH = 2;
	public static final int IS_HEIGHT = 3;

	/**
	 * These four slots exist only when the stride is IS_MAX (8).
	 */
	public static final int IS_OFFSETX = 4;
	public static final int IS_OFFSETY = 5;
	public static final int IS_ORIGWIDTH = 6;
	public static final int IS_ORIGHEIGHT = 7;

	public static final int IS_MAX = 8;
	/**
	 * IS_SHIFT + 1 gives the short stride of 4 used by setup.
	 */
	public static final int IS_SHIFT = 3;

	//Bit 2 set: each frame also stores offsets and cropped sizes (stride 8)
	byte flags;

	public int numFrames;
	public int currentFrame;

	/**
	 * Frame records laid end to end: with stride 4, frame 2 uses indices 8 to 11; with stride 8 it
	 * uses 16 to 23.
	 */
	public short[] clipRects;
	public byte clipRectsStride;					//4 if flag bit 2 is not set, otherwise 8.

	/**
	 * Page file names; index i names the page that reload and setLoaded load into imageFrame[i].
	 */
	public Vector vecImageFilenames = new Vector();
	public Image[] imageFrame;							//Allocated by setup method.
	public byte[] imageIndex;									//Allocated by setup method.

	public ImageSequence()
	{
	}

	/**
	 * Must run before any accessor. Calling it again replaces earlier rectangles and images.
	 * Example: offsets flag set and 10 frames gives stride 8 and 80 shorts.
	 */
	public void setup(byte lFlags, int lFrames, int liTotalNumPages)
	{
		flags = lFlags;
		numFrames = lFrames;

		if((flags & ImageSet.cFlagContainsOffsets) != 0)
		{
		}
		clipRectsStride = ((flags & ImageSet.cFlagContainsOffsets) != 0 ? (byte)(IS_MAX) : (byte)(IS_SHIFT + 1));
		clipRects = new short[numFrames * clipRectsStride];

		if(liTotalNumPages > 1)
		{
			// With a single page this array is not allocated, and getImage returns page 0 for
			// every frame.
			imageIndex = new byte[numFrames];
		}

		imageFrame = new Image[liTotalNumPages];
	}

	/**
	 * Returns the full untrimmed width when offsets are stored and the clip width otherwise;
	 * drawImageDirty uses it as the drawn width.
	 */
	public short getRectWidth(int frame)
	{
		if((flags & ImageSet.cFlagContainsOffsets) != 0)
		{
			return(clipRects[(frame * clipRectsStride) + IS_ORIGWIDTH]);
		}
		else
		{
			return(clipRects[(frame * clipRectsStride) + IS_WIDTH]);
		}
	}

	public short getRectHeight(int frame)
	{
		if((flags & ImageSet.cFlagContainsOffsets) != 0)
		{
			return(clipRects[(frame * clipRectsStride) + IS_ORIGHEIGHT]);
		}
		else
		{
			return(clipRects[(frame * clipRectsStride) + IS_HEIGHT]);
		}
	}

	public short getClipRectX(int frame)
	{
		return(clipRects[(frame * clipRectsStride) + IS_X]);
	}

	public short getClipRectY(int frame)
	{
		return(clipRects[(frame * clipRectsStride) + IS_Y]);
	}

	public short getClipRectWidth(int frame)
	{
		return(clipRects[(frame * clipRectsStride) + IS_WIDTH]);
	}

	public short getClipRectHeight(int frame)
	{
		return(clipRects[(frame * clipRectsStride) + IS_HEIGHT]);
	}

	/**
	 * Returns 0 without offsets, so callers can add it in every case.
	 */
	public short getOffsetX(int frame)
	{
		if((flags & ImageSet.cFlagContainsOffsets) != 0)
		{
			return(clipRects[(frame * clipRectsStride) + IS_OFFSETX]);
		}
		else
		{
			return(0);
		}
	}

	public short getOffsetY(int frame)
	{
		if((flags & ImageSet.cFlagContainsOffsets) != 0)
		{
			return(clipRects[(frame * clipRectsStride) + IS_OFFSETY]);
		}
		else
		{
			return(0);
		}
	}

	/**
	 * Values are cast to short, so anything outside -32768..32767 wraps. Without bit 2, only the
	 * four clip slots are written and the last four arguments are ignored.
	 */
	public void setRect(int frame, int x0, int y0, int w, int h, int offsetX, int offsetY, int originalWidth, int originalHeight)
	{
		// With bit 2 set, the IS_WIDTH/IS_HEIGHT slots receive w/h and the
		// IS_ORIGWIDTH/IS_ORIGHEIGHT slots receive originalWidth/originalHeight. getRectWidth and
		// getRectHeight read the ORIG slots, so they return originalWidth and originalHeight.
		if((2 & flags) != 0)
		{
			clipRects[(frame * clipRectsStride) + IS_X] = (short)x0;
			clipRects[(frame * clipRectsStride) + IS_Y] = (short)y0;
			clipRects[(frame * clipRectsStride) + IS_OFFSETX] = (short)offsetX;
			clipRects[(frame * clipRectsStride) + IS_OFFSETY] = (short)offsetY;
			clipRects[(frame * clipRectsStride) + IS_WIDTH] = (short)w;
			clipRects[(frame * clipRectsStride) + IS_HEIGHT] = (short)h;
			clipRects[(frame * clipRectsStride) + IS_ORIGWIDTH] = (short)originalWidth;
			clipRects[(frame * clipRectsStride) + IS_ORIGHEIGHT] = (short)originalHeight;

			System.out.println("SET RECT : cropWidth : " + w + " : cropHeight : " + h + " : origWidth : " + originalWidth + " : origHeight : " + originalHeight);
		}
		else
		{
			clipRects[(frame * clipRectsStride) + IS_X] = (short)x0;
			clipRects[(frame * clipRectsStride) + IS_Y] = (short)y0;
			clipRects[(frame * clipRectsStride) + IS_WIDTH] = (short)w;
			clipRects[(frame * clipRectsStride) + IS_HEIGHT] = (short)h;
		}
	}

	/**
	 * The four clip slots are always copied, each side indexed with its own stride; offsets and
	 * original sizes are copied only when both sequences have bit 2 set.
	 */
	public void copyRect(int dst_frame, ImageSequence other, int src_frame)
	{
		clipRects[(dst_frame * clipRectsStride) + IS_X] = other.clipRects[(src_frame * other.clipRectsStride) + IS_X];
		clipRects[(dst_frame * clipRectsStride) + IS_Y] = other.clipRects[(src_frame * other.clipRectsStride) + IS_Y];
		clipRects[(dst_frame * clipRectsStride) + IS_WIDTH] = other.clipRects[(src_frame * other.clipRectsStride) + IS_WIDTH];
		clipRects[(dst_frame * clipRectsStride) + IS_HEIGHT] = other.clipRects[(src_frame * other.clipRectsStride) + IS_HEIGHT];

		if(((2 & flags) != 0) && ((2 & other.flags) != 0))
		{
			clipRects[(dst_frame * clipRectsStride) + IS_OFFSETX] = other.clipRects[(src_frame * clipRectsStride) + IS_OFFSETX];
			clipRects[(dst_frame * clipRectsStride) + IS_OFFSETY] = other.clipRects[(src_frame * clipRectsStride) + IS_OFFSETY];
			clipRects[(dst_frame * clipRectsStride) + IS_ORIGWIDTH] = other.clipRects[(src_frame * clipRectsStride) + IS_ORIGWIDTH];
			clipRects[(dst_frame * clipRectsStride) + IS_ORIGHEIGHT] = other.clipRects[(src_frame * clipRectsStride) + IS_ORIGHEIGHT];
		}
	}

	/**
	 * A duplicate name returns its existing index; a new name is appended, so page indexes run
	 * densely from 0.
	 */
	public int addImageIfNew(String filename)
	{
		int i = getImageIndex(filename);

		if(i == -1)
		{
			i = vecImageFilenames.size();

			vecImageFilenames.addElement(filename);
		}

		return(i);
	}

	/**
	 * Linear search compared with equals, so case and a leading slash matter; returns -1 when the
	 * name is absent.
	 */
	public int getImageIndex(String filename)
	{
		for(int i = 0; i < vecImageFilenames.size(); i++)
		{
			String str = (String)vecImageFilenames.elementAt(i);

			if(str.equals(filename))
			{
				return(i);
			}
		}
		return(-1);
	}

	public Image getImage(int frame)
	{
		if(imageIndex == null)
		{
			//Normally this is done, cause there's only one image
			return(imageFrame[0]);
		}
		else
		{
			// The frame number picks a page through imageIndex.
			return(imageFrame[imageIndex[frame]]);
		}
	}

	/**
	 * Strips one leading slash before storing the name, because the "/" prefix is added again here
	 * and in reload and setLoaded; "/img/a.png" is stored as "img/a.png" and loaded as
	 * "/img/a.png". If loading returns null, a sequence with a zero rectangle is still returned.
	 */
	public static ImageSequence createFromImage(String filename)
	{
		ImageSequence seq = new ImageSequence();

		if(filename.startsWith("/"))
		{
			filename = filename.substring(1, filename.length());
		}

		seq.vecImageFilenames = new Vector();
		seq.addImageIfNew(filename);
		seq.setup((byte)0, 1, 1);
		seq.imageFrame[0] = ImageSet.loadImage("/" + filename);
		if(seq.imageFrame[0] != null)
		{
			seq.setRect(0, 0, 0, seq.imageFrame[0].getWidth(), seq.imageFrame[0].getHeight(), 0, 0, 0, 0);
		}
		else
		{
			seq.setRect(0, 0, 0, 0, 0, 0, 0, 0, 0);
		}

		return(seq);
	}

	/**
	 * Wraps an existing image as one frame covering the whole image, and returns null for a null
	 * image. No file name is recorded, so reload does not restore this page after unload.
	 */
	public static ImageSequence createFromImage(Image image)
	{
		ImageSequence seq = new ImageSequence();

		seq.setup((byte)0, 1, 1);
		seq.imageFrame[0] = image;
		if(seq.imageFrame[0] != null)
		{
			seq.setRect(0, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 0, 0);
			seq.numFrames = 1;
		}
		else
		{
			seq.setRect(0, 0, 0, 0, 0, 0, 0, 0, 0);
			return(null);
		}

		return(seq);
	}

	/**
	 * Makes one mutable image split horizontally into equal frames; offset slots, if present, stay
	 * zero. Example: width 100 and 3 frames gives x = 0, 33, 66 with width 33 each, leaving column
	 * 99 in no frame. Any exception, such as from createImage with a non-positive size, is printed
	 * and null is returned.
	 */
	public static ImageSequence createBlank(int width, int height, int frames, byte flags)
	{
		try
		{
			ImageSequence seq = new ImageSequence();

			seq.setup(flags, frames, 1);
			for(int i = 0; i < frames; i++)
			{
				seq.clipRects[(i * seq.clipRectsStride) + IS_X] = (short)((i * width) / frames);
				seq.clipRects[(i * seq.clipRectsStride) + IS_Y] = (short)(0);
				seq.clipRects[(i * seq.clipRectsStride) + IS_WIDTH] = (short)(width / frames);
				seq.clipRects[(i * seq.clipRectsStride) + IS_HEIGHT] = (short)(height);
			}
			seq.imageFrame[0] = Image.createImage(width, height);

			return(seq);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return(null);
	}

	/**
	 * Places the destination frame at x = dst_frame * source clip width, y 0, and copies the
	 * source offsets and full size. It then paints the source frame there through seq.drawImage,
	 * which adds the source offsets and clips to BaseScreen.visibleRect. The destination page must
	 * be mutable for getGraphics to succeed.
	 */
	public void copyFrame(ImageSequence seq, int src_frame, int dst_frame)
	{
		try
		{
			setRect(dst_frame, dst_frame * seq.getClipRectWidth(src_frame), 0, seq.getClipRectWidth(src_frame), seq.getClipRectHeight(src_frame), seq.getOffsetX(src_frame), seq.getOffsetY(src_frame), seq.getRectWidth(src_frame), seq.getRectHeight(src_frame));

			if(seq.getImage(src_frame) != null)
			{
				Graphics g = getImage(dst_frame).getGraphics();

				seq.drawImage(g, src_frame, getClipRectX(dst_frame), getClipRectY(dst_frame));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Paints imgSrc at the destination frame's stored x and y 0 with anchor 20 (TOP|LEFT); the
	 * rectangle is left unchanged.
	 */
	public void copyFrame(Image imgSrc, int dst_frame)
	{
		try
		{
			Graphics g = getImage(dst_frame).getGraphics();

			g.drawImage(imgSrc, getClipRectX(dst_frame), 0, 20);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Frame n is placed at x = n * image width, so frame 2 of a 16-wide image starts at 32; the
	 * rectangle is set, then the image is painted there.
	 */
	public void drawIntoFrame(Image src_img, int dst_frame)
	{
		try
		{
			setRect(dst_frame, dst_frame * src_img.getWidth(), 0, src_img.getWidth(), src_img.getHeight(), 0, 0, 0, 0);

			Graphics g = getImage(dst_frame).getGraphics();

			g.drawImage(src_img, dst_frame * src_img.getWidth(), 0, 20);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Drops every page reference; reload or setLoaded loads them again from vecImageFilenames.
	 */
	public void unload()
	{
		if(imageFrame == null)
		{
		}
		for(int i = 0; i < imageFrame.length; i++)
		{
			imageFrame[i] = null;
		}
	}

	/**
	 * Loads each page whose slot is null, pairing file name i with imageFrame[i]; pages already
	 * present are kept.
	 */
	public void reload()
	{
		if(imageFrame == null)
		{
		}
		for(int i = 0; i < vecImageFilenames.size(); i++)
		{
			String filename = (String)vecImageFilenames.elementAt(i);

			if(imageFrame[i] == null)
			{
				imageFrame[i] = ImageSet.loadImage("/" + filename);
			}
		}
	}

	/**
	 * Keeps in memory only the pages that frames start to start + len - 1 need. A bit mask
	 * collects those pages. Unneeded pages are released before missing ones load, so old and new
	 * pages are not held at once. Example: frames 4 and 5 both on page 1 give mask 2, so page 0 is
	 * nulled and page 1 loaded if absent.
	 */
	public void setLoaded(int start, int len)
	{
		int loadedMask = 0;

		for(int i = 0; i < numFrames; i++)
		{
			if((i >= start) && (i - start) < len)
			{
				loadedMask |= (1 << imageIndex[i]);
			}
		}

		for(int i = 0; i < imageFrame.length; i++)
		{
			if((loadedMask & (1 << i)) == 0)
			{
				imageFrame[i] = null;
			}
		}

		for(int i = 0; i < imageFrame.length; i++)
		{
			if((loadedMask & (1 << i)) != 0)
			{
				String filename = (String)vecImageFilenames.elementAt(i);

				if(imageFrame[i] == null)
				{
					imageFrame[i] = ImageSet.loadImage("/" + filename);
				}
			}
		}
	}

	/**
	 * Shared scratch copy of the visible rectangle passed to drawImageClipped.
	 */
	private static int[] tempClip = new int[4];
	/**
	 * Trim offsets move the cropped frame back to where it sat in the full-size frame before
	 * clipping to the visible rectangle.
	 */
	public void drawImage(Graphics g, int frame, int x, int y)
	{
		if((2 & flags) != 0)
		{
			x += getOffsetX(frame);
			y += getOffsetY(frame);
		}

		tempClip[0] = BaseScreen.visibleRect.x0;
		tempClip[1] = BaseScreen.visibleRect.y0;
		tempClip[2] = BaseScreen.visibleRect.w;
		tempClip[3] = BaseScreen.visibleRect.h;
		drawImageClipped(g, frame, x, y, tempClip);
	}

	/**
	 * Uses the unclipped source region with a drawRegion transform. The visibility test is coarse:
	 * it uses the untransformed clip size against the visible origin and display size, and the
	 * region is not cropped to the screen. Exceptions are swallowed.
	 */
	public void drawImageTrans(Graphics g, int frame, int x, int y, int trans)
	{
		try
		{
			if(getImage(frame) == null)
			{
				return;
			}

			if(doNotClip ||
				(
					(x + getClipRectWidth(frame) > BaseScreen.visibleRect.x0) &&
					(x - BaseScreen.visibleRect.x0 < BaseScreen.displayWidth) &&
					(y + getClipRectHeight(frame) > BaseScreen.visibleRect.y0) &&
					(y - BaseScreen.visibleRect.y0 < BaseScreen.displayHeight)
				)
			)
			{
				// While clipSet is true, the Graphics clip is widened to twice the display size
				// and the flag is cleared, so later draws skip this reset.
				if(clipSet)
				{
					g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
					clipSet = false;
				}
				//Keep the source region inside the image bounds
				int w = getClipRectX(frame) + getClipRectWidth(frame) < getImage(frame).getWidth() ? getClipRectX(frame) + getClipRectWidth(frame) : getImage(frame).getWidth();
				// Example: clip x 90 and width 20 on a 100-wide page gives 100 - 90 = 10.
				w -= getClipRectX(frame);
				int h = getClipRectY(frame) + getClipRectHeight(frame) < getImage(frame).getHeight() ? getClipRectY(frame) + getClipRectHeight(frame) : getImage(frame).getHeight();
				h -= getClipRectY(frame);
				g.drawRegion(getImage(frame), getClipRectX(frame), getClipRectY(frame), w, h, trans, x, y, 20);
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Static scratch rectangle (x, y, w, h) shared by the clipped and dirty draw methods; each
	 * call overwrites it.
	 */
	private static int[] clip = new int[4];
	public static boolean clipSet = false;
	/**
	 * rect is x, y, w, h. The frame's box at (x, y) is intersected with rect, and the source
	 * origin is shifted by the amount cut off at the left and top.
	 */
	public void drawImageClipped(Graphics g, int frame, int x, int y, int[] rect)
	{
		try
		{
			if(getImage(frame) == null)
			{
				return;
			}

			clip[0] = x > rect[0] ? x : rect[0];
			clip[1] = y > rect[1] ? y : rect[1];
			//Keep the source region inside the image bounds
			int w = getClipRectX(frame) + getClipRectWidth(frame) < getImage(frame).getWidth() ? getClipRectX(frame) + getClipRectWidth(frame) : getImage(frame).getWidth();
			w -= getClipRectX(frame);
			int h = getClipRectY(frame) + getClipRectHeight(frame) < getImage(frame).getHeight() ? getClipRectY(frame) + getClipRectHeight(frame) : getImage(frame).getHeight();
			h -= getClipRectY(frame);
			// Example: x -5, w 20, rect from 0 to 100 gives clip[0] = 0, right edge min(15, 100) =
			// 15 and width 15, so the source starts 5 pixels into the frame.
			clip[2] = x + w < rect[0] + rect[2] ? x + w : rect[0] + rect[2];
			clip[2] -= clip[0];
			clip[3] = y + h < rect[1] + rect[3] ? y + h : rect[1] + rect[3];
			clip[3] -= clip[1];

			// Nothing is drawn when the overlap is empty or negative.
			if((clip[2] > 0) && (clip[3] > 0))
			{
				if(clipSet)
				{
					g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
					clipSet = false;
				}
				g.drawRegion(getImage(frame), getClipRectX(frame) + (clip[0] - x), getClipRectY(frame) + (clip[1] - y), clip[2], clip[3], 0, clip[0], clip[1], 20);
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * dirty holds the last drawn x, y, w, h and frame in five ints owned by the caller. The area
	 * uses getRectWidth and getRectHeight, so it is the full untrimmed size when offsets are
	 * stored. It is clipped to the visible rectangle and then to rect when rect is not null.
	 */
	public void drawImageDirty(Graphics g, int frame, int x, int y, int[] dirty, int[] rect)
	{
		try
		{
			if(getImage(frame) == null)
			{
				return;
			}

			if(frame >= numFrames)
			{
			}

			clip[0] = x > BaseScreen.visibleRect.x0 ? x : (int)BaseScreen.visibleRect.x0;
			clip[1] = y > BaseScreen.visibleRect.y0 ? y : (int)BaseScreen.visibleRect.y0;
			clip[2] = x + getRectWidth(frame) < BaseScreen.visibleRect.x0 + BaseScreen.visibleRect.w ? x + getRectWidth(frame) : BaseScreen.visibleRect.x0 + BaseScreen.visibleRect.w;
			clip[3] = y + getRectHeight(frame) < BaseScreen.visibleRect.y0 + BaseScreen.visibleRect.h ? y + getRectHeight(frame) : BaseScreen.visibleRect.y0 + BaseScreen.visibleRect.h;

			if(rect != null)
			{
				clip[0] = clip[0] > rect[0] ? clip[0] : rect[0];
				clip[1] = clip[1] > rect[1] ? clip[1] : rect[1];
				clip[2] = clip[2] < rect[0] + rect[2] ? clip[2] : rect[0] + rect[2];
				clip[3] = clip[3] < rect[1] + rect[3] ? clip[3] : rect[1] + rect[3];
			}

			clip[2] -= clip[0];
			clip[3] -= clip[1];

			// Skips the draw when area and frame equal the record, unless forceRedraw is set. The
			// record is updated even when the area is empty, so an unchanged off-screen frame is
			// skipped next time.
			if(forceRedraw || ((clip[0] != dirty[0]) || (clip[1] != dirty[1]) || (clip[2] != dirty[2]) || (clip[3] != dirty[3]) || (frame != dirty[4])))
			{
				if((clip[2] > 0) && (clip[3] > 0))
				{
					if(clipSet)
					{
						g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
						clipSet = false;
					}
					g.drawRegion(getImage(frame), getClipRectX(frame) + (clip[0] - x), getClipRectY(frame) + (clip[1] - y), clip[2], clip[3], 0, clip[0], clip[1], 20);
				}

				dirty[0] = clip[0];
				dirty[1] = clip[1];
				dirty[2] = clip[2];
				dirty[3] = clip[3];
				dirty[4] = frame;
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Restores the recorded area by copying the same screen coordinates out of imgBG, so imgBG
	 * must match the screen layout. Clipping to the visible rectangle mirrors drawImageDirty.
	 */
	public void undrawImageDirty(Graphics g, Image imgBG, int x, int y, int[] dirty)
	{
		try
		{
			if(imgBG == null)
			{
				return;
			}

			//x & y aren't used, they're only there to have parallel function calls to drawImageDirty fct.

			clip[0] = dirty[0] > BaseScreen.visibleRect.x0 ? dirty[0] : (int)BaseScreen.visibleRect.x0;
			clip[1] = dirty[1] > BaseScreen.visibleRect.y0 ? dirty[1] : (int)BaseScreen.visibleRect.y0;
			clip[2] = dirty[2] + dirty[0] < BaseScreen.visibleRect.x0 + BaseScreen.visibleRect.w ? dirty[2] + dirty[0] : BaseScreen.visibleRect.x0 + BaseScreen.visibleRect.w;
			clip[3] = dirty[3] + dirty[1] < BaseScreen.visibleRect.y0 + BaseScreen.visibleRect.h ? dirty[3] + dirty[1] : BaseScreen.visibleRect.y0 + BaseScreen.visibleRect.h;
			clip[2] -= clip[0];
			clip[3] -= clip[1];

			if((clip[2] > 0) && (clip[3] > 0) && (dirty[4] != -1))
			{
				if(clipSet)
				{
					g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
					clipSet = false;
				}
				g.drawRegion(imgBG, clip[0], clip[1], clip[2], clip[3], 0, clip[0], clip[1], 20);

				// Marks the area as restored, so a repeat call does nothing until drawImageDirty
				// records a frame again; an empty area leaves the mark unchanged.
				dirty[4] = -1;
			}
		}
		catch(Exception e)
		{
		}
	}
}
