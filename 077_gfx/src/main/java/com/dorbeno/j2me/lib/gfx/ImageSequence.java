/*
 * Holds animation frames as rectangles cut from one or more page images, with per-frame placement
 * data in a flat short array whose record size depends on flag bit 2. setup must run first: it
 * sizes the rectangle array, the page array and, for several pages, a per-frame page index.
 * Filenames registered with addImageIfNew are loaded into pages by position through reload or
 * setLoaded, and unload drops them again. The draw methods intersect a frame's source rectangle
 * with a target area and paint with drawRegion. They share the static scratch arrays and the
 * static clipSet flag, and drawImageDirty and undrawImageDirty cooperate through a five-int dirty
 * record.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A sequence of frames cut from one or more images **/
public class ImageSequence {
	
	/**
	 * When true, drawImageTrans skips its off-screen test and always draws.
	 */
	public static boolean doNotClip = false;
	
	/**
	 * When true, drawImageDirty draws and updates the dirty record even if the clip and frame
	 * match what the record already holds.
	 */
	public static boolean forceRedraw = false;
	
	/**
	 * Offsets of each field within one frame's record in clipRects; every layout has the first
	 * four, and the rest exist only when flag bit 2 is set.
	 */
	public static final int IS_X			= 0;
	public static final int IS_Y			= 1;
	
	public static final int IS_WIDTH		= 2;
	public static final int IS_HEIGHT		= 3;
	public static final int IS_OFFSETX		= 4;
	public static final int IS_OFFSETY		= 5;	
	public static final int IS_ORIGWIDTH	= 6;
	public static final int IS_ORIGHEIGHT	= 7;
	/**
	 * Record length for the offset layout; the plain layout uses 4.
	 */
	public static final int IS_MAX			= 8;
	
	/**
	 * 1 << IS_SHIFT is 8, the same as IS_MAX.
	 */
	public static final int IS_SHIFT = 3;
	
	// bitfield of flags; bit 2 means the rects carry offsets and original sizes
	byte           flags;
	// number of frames
	public int     numFrames;
	public int     currentFrame;
	
	// array of clip rects; allocated in setup() 
	public short[] clipRects;
	
	/**
	 * Shorts per frame record, 8 with offsets and 4 without; frame f's record starts at f *
	 * clipRectsStride.
	 */
	public byte    clipRectsStride;
	
	/**
	 * Filenames in page order: entry i is loaded into imageFrame[i] by reload and setLoaded.
	 */
	public Vector  vecImageFilenames = new Vector();
	// array of images; allocated in setup()
	public Image[] imageFrame;
	/**
	 * Page number for each frame; left null for a single page, in which case getImage always
	 * returns page 0.
	 */
	public byte[]  imageIndex;
	
	/**
	 * Allocates the rectangle and page arrays, so it must precede every accessor and draw call;
	 * calling it again discards earlier rects and pages. For example, flags 2 with 10 frames gives
	 * stride 8 and 80 shorts, and flags 0 gives 40.
	 */
	public void setup(byte lFlags, int lFrames, int liTotalNumPages) {
		this.flags     = lFlags;
		this.numFrames = lFrames;
		
		if ((this.flags & 2) != 0) {
			System.out.println("ImageSequence contains offsets");
		}
		
		// set the stride
		clipRectsStride = ((this.flags & 2) != 0) ? (byte)IS_MAX : (byte)4;
		
		clipRects       = new short[numFrames * clipRectsStride];
		
		// frames only need a page index when there are multiple pages
		if (liTotalNumPages > 1) {
			imageIndex = new byte[numFrames];
		}
		
		// Pages start null and are filled by reload, setLoaded or the factory methods.
		imageFrame    = new Image[liTotalNumPages];
	}
	
	/**
	 * Frame size as placed on screen: with offsets this is the untrimmed original width, otherwise
	 * the stored crop width; drawImageDirty sizes its clip with it.
	 */
	public short getRectWidth(int frame) {
		if ((this.flags & 2) != 0) {
			return clipRects[frame * clipRectsStride + IS_ORIGWIDTH];
		} else {
			return clipRects[frame * clipRectsStride + IS_WIDTH];
		}
	}
	
	public short getRectHeight(int frame) {
		if ((this.flags & 2) != 0) {
			return clipRects[frame * clipRectsStride + IS_ORIGHEIGHT];
		} else {
			return clipRects[frame * clipRectsStride + IS_HEIGHT];
		}
	}
	
	/**
	 * The IS_X..IS_HEIGHT accessors give the frame's source rectangle within its page image.
	 */
	public short getClipRectX(int frame) {
		return clipRects[frame * clipRectsStride + IS_X];
	}
	
	public short getClipRectY(int frame) {
		return clipRects[frame * clipRectsStride + IS_Y];
	}
	
	public short getClipRectWidth(int frame) {
		return clipRects[frame * clipRectsStride + IS_WIDTH];
	}
	
	public short getClipRectHeight(int frame) {
		return clipRects[frame * clipRectsStride + IS_HEIGHT];
	}
	
	/**
	 * Frames without offset data are drawn with no shift.
	 */
	private short getOffsetX(int frame) {
		if ((this.flags & 2) != 0) {
			return clipRects[frame * clipRectsStride + IS_OFFSETX];
		}
		return 0;
	}
	
	private short getOffsetY(int frame) {
		if ((this.flags & 2) != 0) {
			return clipRects[frame * clipRectsStride + IS_OFFSETY];
		}
		return 0;
	}
	
	/**
	 * Writes one frame record; without the offset layout the offset and original-size arguments
	 * are dropped. Every value is narrowed to short, so anything outside -32768..32767 wraps.
	 */
	public void setRect(int frame, int x0, int y0, int w, int h, int offsetX, int offsetY, int originalWidth, int originalHeight) {
		if ((flags & 2) != 0) {
			clipRects[frame * clipRectsStride + ImageSequence.IS_X]          = (short)x0;
			clipRects[frame * clipRectsStride + ImageSequence.IS_Y]          = (short)y0;
			clipRects[frame * clipRectsStride + ImageSequence.IS_OFFSETX]    = (short)offsetX;
			clipRects[frame * clipRectsStride + ImageSequence.IS_OFFSETY]    = (short)offsetY;
			clipRects[frame * clipRectsStride + ImageSequence.IS_WIDTH]      = (short)w;
			clipRects[frame * clipRectsStride + ImageSequence.IS_HEIGHT]     = (short)h;
			clipRects[frame * clipRectsStride + ImageSequence.IS_ORIGWIDTH ] = (short)originalWidth;
			clipRects[frame * clipRectsStride + ImageSequence.IS_ORIGHEIGHT] = (short)originalHeight;
			System.out.println("SET RECT : cropWidth : " + w + " : cropHeight : " + h + " : origWidth : " + originalWidth + " : origHeight : " + originalHeight);
		} else {
			clipRects[frame * clipRectsStride + ImageSequence.IS_X]          = (short)x0;
			clipRects[frame * clipRectsStride + ImageSequence.IS_Y]          = (short)y0;
			clipRects[frame * clipRectsStride + ImageSequence.IS_WIDTH]      = (short)w;
			clipRects[frame * clipRectsStride + ImageSequence.IS_HEIGHT]     = (short)h;
		}
	}
	
	/**
	 * The four rectangle fields are always copied; when either side lacks offsets, the
	 * destination's extra fields keep their earlier values.
	 */
	public void copyRect(int dst_frame, ImageSequence other, int src_frame) {
		clipRects[dst_frame * clipRectsStride + IS_X]      = other.clipRects[src_frame * clipRectsStride + IS_X];
		clipRects[dst_frame * clipRectsStride + IS_Y]      = other.clipRects[src_frame * clipRectsStride + IS_Y];
		clipRects[dst_frame * clipRectsStride + IS_WIDTH]  = other.clipRects[src_frame * clipRectsStride + IS_WIDTH];
		clipRects[dst_frame * clipRectsStride + IS_HEIGHT] = other.clipRects[src_frame * clipRectsStride + IS_HEIGHT];
		
		// only copy out the offsets if the src and dst supports offsets
		if (((flags & 2) != 0) && ((other.flags & 2) != 0)) {
			clipRects[dst_frame * clipRectsStride + ImageSequence.IS_OFFSETX]    = other.clipRects[src_frame * clipRectsStride + ImageSequence.IS_OFFSETX];
			clipRects[dst_frame * clipRectsStride + ImageSequence.IS_OFFSETY]    = other.clipRects[src_frame * clipRectsStride + ImageSequence.IS_OFFSETY];
			clipRects[dst_frame * clipRectsStride + ImageSequence.IS_ORIGWIDTH ] = other.clipRects[src_frame * clipRectsStride + ImageSequence.IS_ORIGWIDTH ];
			clipRects[dst_frame * clipRectsStride + ImageSequence.IS_ORIGHEIGHT] = other.clipRects[src_frame * clipRectsStride + ImageSequence.IS_ORIGHEIGHT];
		}
	}
	
	/**
	 * Returns the existing position of filename, or appends it and returns the old list size; with
	 * two names stored, a new name gets index 2.
	 */
	public int addImageIfNew(String filename) {
		int i = getImageIndex(filename);
		if (i == -1) { 
			i = vecImageFilenames.size();
			vecImageFilenames.addElement(filename);
		}
		return i;
	}
	
	/**
	 * Linear search with equals; -1 means the name is not registered.
	 */
	public int getImageIndex(String filename) {
		for (int i = 0; i < vecImageFilenames.size(); i++) {
			String str = (String)vecImageFilenames.elementAt(i);
			if (str.equals(filename)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The returned page can be null after unload or setLoaded; every draw method checks for this
	 * and returns without drawing.
	 */
	public Image getImage(int frame) {
		if (imageIndex == null) {
			return imageFrame[0];
		}
		return imageFrame[imageIndex[frame]];
	}
	
	/**
	 * Strips one leading slash so the stored name is relative, then loads with the slash restored:
	 * "/a.png" and "a.png" both store "a.png" and load "/a.png". If loading yields null, the
	 * sequence keeps a null page and a zero rect, which the draw methods skip.
	 */
	public static ImageSequence createFromImage(String filename) {
		// create a single-frame image sequence from an image file
		ImageSequence seq = new ImageSequence();
		
		if (filename.startsWith("/")) {
			filename = filename.substring(1, filename.length());
		}
		
		seq.vecImageFilenames = new Vector();
		seq.addImageIfNew(filename);
		// Flags 0 gives the four-short layout, one frame, one page and no imageIndex.
		seq.setup( (byte)0, 1, 1);
		seq.imageFrame[0] = ImageSet.loadImage("/"+filename);
		if (seq.imageFrame[0] != null) {
			// The single frame covers the whole image; the offset arguments are ignored because
			// flags is 0.
			seq.setRect(0, 0, 0, seq.imageFrame[0].getWidth(), seq.imageFrame[0].getHeight(), 0, 0, 0, 0);
		}
		else {
			seq.setRect(0, 0, 0, 0, 0, 0, 0, 0, 0);
		}
		return seq;
	}
	
	/**
	 * 
	 * @param image a previously loaded image
	 * @return the ImageSequence created from the image, or null if image is null
	 */
	public static ImageSequence createFromImage(Image image) {
		// create an image sequence based on the previous image
		ImageSequence seq = new ImageSequence();
		seq.setup( (byte)0, 1, 1);
		seq.imageFrame[0] = image;
		if (seq.imageFrame[0] != null) {
			seq.setRect(0, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 0, 0);
			// setup has already set numFrames to 1; this repeats it.
			seq.numFrames = 1;
		}
		else {
			// A null image yields a null result rather than an empty sequence.
			seq.setRect(0, 0, 0, 0, 0, 0, 0, 0, 0);
			return null;
		}
		return seq;
	}
	
	/**
	 * Splits one mutable width-by-height image into equal strips side by side. width / frames
	 * truncates: width 100 with 3 frames gives strips 33 wide at x 0, 33 and 66, leaving the last
	 * column unused. Offset fields, if the flags request them, stay zero. Any exception is logged
	 * and yields null.
	 */
	public static ImageSequence createBlank(int width, int height, int frames, byte flags) {
		
		try {
			ImageSequence seq = new ImageSequence();
			seq.setup(flags, frames, 1);
			
			for (int i = 0; i < frames; i++) {
				seq.clipRects[i * seq.clipRectsStride + ImageSequence.IS_X]      = (short)(i * width / frames);
				seq.clipRects[i * seq.clipRectsStride + ImageSequence.IS_Y]      = 0;
				seq.clipRects[i * seq.clipRectsStride + ImageSequence.IS_WIDTH]  = (short)(width / frames);
				seq.clipRects[i * seq.clipRectsStride + ImageSequence.IS_HEIGHT] = (short)height;
				
				System.out.println("createBlank["+i+"] x0=" + seq.clipRects[i * seq.clipRectsStride + ImageSequence.IS_X] + "y0=" + seq.clipRects[i * seq.clipRectsStride + ImageSequence.IS_Y]
				 					                + "w=" + seq.clipRects[i * seq.clipRectsStride + ImageSequence.IS_WIDTH] + "h=" + seq.clipRects[i * seq.clipRectsStride + ImageSequence.IS_HEIGHT]);

			}
			
			// A mutable image is what lets copyFrame and drawIntoFrame obtain a Graphics for it.
			seq.imageFrame[0] = Image.createImage(width, height);
			return seq;
		} catch (Exception e) {
			System.out.println("\n\n*******************************************************\n" + "ImageSequence.createBlank() - Exception: " + e + 
					"\n*******************************************************\n\n");
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies the frame src_frame of another ImageSequence seq 
	 * into the frame dst_frame of this ImageSequence
	 * @param src_frame the frame index to copy from
	 * @param dst_frame the frame index to copy into
	 */
	public void copyFrame(ImageSequence seq, int src_frame, int dst_frame) {
		try {
			// set the offset rect for the new frame
			setRect(dst_frame, dst_frame * seq.getClipRectWidth(src_frame), 0, seq.getClipRectWidth(src_frame), seq.getClipRectHeight(src_frame),
			seq.getOffsetX(src_frame), seq.getOffsetY(src_frame), seq.getRectWidth(src_frame), seq.getRectHeight(src_frame));		
			
			// get the underlying image for the src and draw clipped to the dst
			if (seq.getImage(src_frame) != null) {
				Graphics g = getImage(dst_frame).getGraphics();
				seq.drawImageClipped(g, src_frame, getClipRectX(dst_frame), getClipRectY(dst_frame),
					new int[] {getClipRectX(dst_frame), getClipRectY(dst_frame), getClipRectWidth(dst_frame), getClipRectHeight(dst_frame)});
			}
		} catch (Exception e) {
			System.out.println("\n\n*******************************************************\n" + "ImageSequence.copyFrame() - Exception: " + e + 
					"\n*******************************************************\n\n");
			e.printStackTrace();
		}
	}
	
	/**
	 * Paints the whole image at the frame's x on row 0 without changing the rect and without
	 * limiting the drawing to the frame's width.
	 */
	public void copyFrame(Image imgSrc, int dst_frame) {
		try {
			// draw the src image into the dst frame
				Graphics g = getImage(dst_frame).getGraphics();
				g.drawImage(imgSrc, getClipRectX(dst_frame), 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			System.out.println("\n\n*******************************************************\n" + "ImageSequence.copyFrame() - Exception: " + e + 
					"\n*******************************************************\n\n");
			e.printStackTrace();
		}
	}
	
	/**
	 * Same side-by-side layout as copyFrame, based on the image's own size; frame 3 with a 20-wide
	 * image gets a rect at x 60, width 20, with offsets zero.
	 */
	public void drawIntoFrame(Image src_img, int dst_frame) {
		try {
			// set the offset rect for the new frame
			setRect(dst_frame, dst_frame * src_img.getWidth(), 0, src_img.getWidth(), src_img.getHeight(), 0, 0, 0, 0);
			
			// draw the src image into the dst frame
				Graphics g = getImage(dst_frame).getGraphics();
				g.drawImage(src_img, dst_frame * src_img.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			System.out.println("\n\n*******************************************************\n" + "ImageSequence.copyFrame() - Exception: " + e + 
					"\n*******************************************************\n\n");
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops every page reference and then calls Application.gc; rects and filenames are kept, so
	 * reload can bring the pages back.
	 */
	public void unload() {
		if (imageFrame == null) {
			System.out.println("Assertion Failure: imageFrame != null\nD:\\FLWBF2_CODE\\FLWBF2_E61\\FLWBF2_Nokia_E61_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/lib\\gfx/ImageSequence.java[384]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With imageFrame null the message above is printed, and this loop then throws
		// NullPointerException.
		for (int i = 0; i < imageFrame.length; i++) {
			imageFrame[i] = null;
		}
		Application.gc();
	}
	
	/**
	 * Loads each registered filename into its page slot when the slot is empty, leaving loaded
	 * pages untouched; imageFrame needs at least as many slots as there are filenames.
	 */
	public void reload() {
		if (imageFrame == null) {
			System.out.println("Assertion Failure: imageFrame != null\nD:\\FLWBF2_CODE\\FLWBF2_E61\\FLWBF2_Nokia_E61_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/lib\\gfx/ImageSequence.java[403]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < vecImageFilenames.size(); i++) {
			String filename = (String)vecImageFilenames.elementAt(i);
			if (imageFrame[i] == null) {
				imageFrame[i] = ImageSet.loadImage("/"+filename);
			}
		}
	}
	
	/**
	 * Keeps only the pages used by frames start through start+len-1. With imageIndex {0,0,1,2},
	 * start 1 and len 2, frames 1 and 2 set mask bits 0 and 1, so page 2 is released and pages 0
	 * and 1 are loaded if missing. The mask is an int, so page indices must stay below 32.
	 */
	public void setLoaded(int start, int len) {
		System.out.println("setLoaded(" + start + "," + len + ")");
		int nLoadedMask = 0;
		for (int i = 0; i < numFrames; i++) {
			if (i >= start && i - start < len) {
				nLoadedMask |= (1 << ((imageIndex == null) ? 0 : imageIndex[i]));
			}
		}
		
		// Every release happens before any load, so dropped pages are already unreferenced when
		// new ones are read.
		for (int i = 0; i < imageFrame.length; i++) {
			if ((nLoadedMask &(1 << i)) == 0) {
				imageFrame[i] = null;
			}
		}
		
		for (int i = 0; i < imageFrame.length; i++) {
			if ((nLoadedMask &(1 << i)) != 0) {
				String filename = (String)vecImageFilenames.elementAt(i);
				if (imageFrame[i] == null) {
					imageFrame[i] = ImageSet.loadImage("/"+filename);
				}
				else {
					System.out.println("already cached: " + filename);
				}
			}
		}		
	}
	
	/**
	 * Scratch rect refilled on every drawImage call instead of allocating one.
	 */
	private static int[]     tempClip = new int[4];
	
	/**
	 * Applies the frame's trim offset and then clips the frame to BaseScreen.visibleRect.
	 */
	public void drawImage(Graphics g, int frame, int x, int y) {
		if ((flags & 2) != 0) {
			x += getOffsetX(frame);
			y += getOffsetY(frame);
		}
		tempClip[0] = (int)BaseScreen.visibleRect.x0;
		tempClip[1] = (int)BaseScreen.visibleRect.y0;
		tempClip[2] = (int)BaseScreen.visibleRect.w;
		tempClip[3] = (int)BaseScreen.visibleRect.h;
		drawImageClipped(g, frame, x, y, tempClip);
	}
	
	/**
	 * Draws with a drawRegion transform. The off-screen test uses the untransformed crop size
	 * against the visible origin and display size, and the only clipping is the cut at the page
	 * edges.
	 */
	public void drawImageTrans(Graphics g, int frame, int x, int y, int trans) {
		try {
			if (getImage(frame) == null) {
				return;
			}
			
			if (doNotClip || 
				!(x + getClipRectWidth(frame)  <= BaseScreen.visibleRect.x0             ||
				  x - BaseScreen.visibleRect.x0 >= BaseScreen.displayWidth ||
				  y + getClipRectHeight(frame)  <= BaseScreen.visibleRect.y0             ||
				  y - BaseScreen.visibleRect.y0 >= BaseScreen.displayHeight)) {
			
				// Widens the clip to twice the display size so a clip left by an earlier viewport
				// draw cannot cut this one.
				if (ImageSequence.clipSet) 
				{
					// ensure that the clip is correct after a viewport clip is done
					g.setClip(0,0,
					BaseScreen.displayWidth*2, 
					BaseScreen.displayHeight*2);
					ImageSequence.clipSet = false;
				}
				
				// w = min(clipX + clipW, page width) - clipX, so a rect running past the page edge
				// is cut: x 90, width 20 on a 100-wide page gives 10.
				int w = ((getClipRectX(frame) + getClipRectWidth(frame)) < getImage(frame).getWidth())  ? (getClipRectX(frame) + getClipRectWidth(frame)) : getImage(frame).getWidth();
				w -= getClipRectX(frame);
				
				int h = ((getClipRectY(frame) + getClipRectHeight(frame)) < getImage(frame).getHeight()) ? (getClipRectY(frame) + getClipRectHeight(frame)) : getImage(frame).getHeight();
				h -= getClipRectY(frame);
				
				g.drawRegion(getImage(frame), getClipRectX(frame), getClipRectY(frame), 
				w, h, trans, x, y, Graphics.TOP | Graphics.LEFT);
			}
			
		} catch (Exception e) {
			System.out.println("\n\n*******************************************************\n" + "drawImageTrans " + e + 
					"\n*******************************************************\n\n");
		}
	}
	
	/**
	 * Shared scratch for the clipped draw methods, overwritten on each call.
	 */
	private static int[] clip = new int[4];
	/**
	 * When true, the next draw resets the Graphics clip to twice the display size and clears the
	 * flag.
	 */
	public static boolean clipSet = false;
	
	/**
	 * rect is {x, y, width, height} in screen coordinates. For a 30-wide frame drawn at x -10 into
	 * rect x 0, width 100: clip[0] is 0, w is 30, clip[2] is min(20, 100) - 0 = 20, and the source
	 * start moves right by 10.
	 */
	public void drawImageClipped(Graphics g, int frame, int x, int y, int[] rect) {
		try {
			if (getImage(frame) == null) {
				return;
			}
			
			clip[0] = (x > rect[0]) ? x : rect[0];
			clip[1] = (y > rect[1]) ? y : rect[1];
			
			int w = ((getClipRectX(frame) + getClipRectWidth(frame)) < getImage(frame).getWidth())  ? (getClipRectX(frame) + getClipRectWidth(frame)) : getImage(frame).getWidth();
			w -= getClipRectX(frame);
			
			int h = ((getClipRectY(frame) + getClipRectHeight(frame)) < getImage(frame).getHeight()) ? (getClipRectY(frame) + getClipRectHeight(frame)) : getImage(frame).getHeight();
			h -= getClipRectY(frame);
			
			clip[2] = ((x + w)       < (rect[0] + rect[2])) ? (x + w)       : (rect[0] + rect[2]);
			clip[2] -= clip[0];
			
			clip[3] = ((y + h)       < (rect[1] + rect[3])) ? (y + h)       : (rect[1] + rect[3]);
			clip[3] -= clip[1];
			
			// A zero or negative extent means the frame misses rect entirely, so nothing is drawn.
			if (clip[2] > 0 && clip[3] > 0) {
				if (ImageSequence.clipSet) {
					// ensure that the clip is correct after a viewport clip is done
					g.setClip(0,0, 
						BaseScreen.displayWidth*2, 
						BaseScreen.displayHeight*2);
						ImageSequence.clipSet = false;
				}
				
				// Adding clip[0] - x and clip[1] - y to the source origin skips the part of the
				// frame cut off at the left and top.
				g.drawRegion(getImage(frame), getClipRectX(frame) + (clip[0] - x), getClipRectY(frame) + (clip[1] - y), clip[2], clip[3], 0, clip[0], clip[1], Graphics.TOP | Graphics.LEFT);
			 }
		} catch (Exception e) {
			System.out.println("\n\n*******************************************************\n" + "drawImageClipped " + e + " on frame: " +
					frame + " max: " + numFrames + " name: " + (String)vecImageFilenames.elementAt(0) +
					"\n*******************************************************\n\n");
		}
	}
	
	/**
	 * drawImageDirty - draws an image, clipped against the visible rect and the optional rect. Only draws when
	 * the result differs from dirty; after drawing, sets dirty to the location of the pixels drawn and the frame
	 * @param x - x position where to draw
	 * @param y - y position where to draw
	 */
	public void drawImageDirty(Graphics g, int frame, int x, int y, int[] dirty, int[] rect) {
		// dirty holds {x, y, w, h, frame} of what was last drawn for this object; the draw is
		// skipped when the new values match it exactly.
		try {
			if (getImage(frame) == null) {
				return;
			}
			
			if (frame >= numFrames) {
				System.out.println("Assertion Failure: frame < numFrames\nD:\\FLWBF2_CODE\\FLWBF2_E61\\FLWBF2_Nokia_E61_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/lib\\gfx/ImageSequence.java[550]");
				try {
					throw new Exception();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The right and bottom edges use getRectWidth and getRectHeight, which give the
			// original untrimmed size when offsets are present.
			clip[0] = (x > BaseScreen.visibleRect.x0) ? x : (int)BaseScreen.visibleRect.x0;
			clip[1] = (y > BaseScreen.visibleRect.y0) ? y : (int)BaseScreen.visibleRect.y0;
			clip[2] =   ((x + getRectWidth( frame)) < ( BaseScreen.visibleRect.x0 + BaseScreen.visibleRect.w)) ? (x + getRectWidth( frame)) : ( BaseScreen.visibleRect.x0 + BaseScreen.visibleRect.w);
			clip[3] =  ((y + getRectHeight(frame)) < (BaseScreen.visibleRect.y0 + BaseScreen.visibleRect.h)) ? (y + getRectHeight(frame)) : (BaseScreen.visibleRect.y0 + BaseScreen.visibleRect.h);
			
			if (rect != null) {
				clip[0] = (clip[0] > rect[0]) ? clip[0] : rect[0];
				clip[1] = (clip[1] > rect[1]) ? clip[1] : rect[1];
				clip[2] = (clip[2] < (rect[0] + rect[2])) ? clip[2] : (rect[0] + rect[2]);
				clip[3] = (clip[3] < (rect[1] + rect[3])) ? clip[3] : (rect[1] + rect[3]);
			}
			// Converts the right and bottom edges into width and height.
			clip[2] -= clip[0];
			clip[3] -= clip[1];
			
			// only update if it's different
			if (forceRedraw || 
			    (clip[0] != dirty[0] || clip[1] != dirty[1] || clip[2] != dirty[2] || clip[3] != dirty[3] || frame != dirty[4])) {

				if (clip[2] > 0 && clip[3] > 0) {
					if (ImageSequence.clipSet) {
						// ensure that the clip is correct after a viewport clip is done
						g.setClip(0,0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2);
						ImageSequence.clipSet = false;
					}
					g.drawRegion(getImage(frame), getClipRectX(frame) + (clip[0] - x), getClipRectY(frame) + (clip[1] - y), clip[2], clip[3], 0, clip[0], clip[1], Graphics.TOP | Graphics.LEFT);
				 }
				
				// The record is updated even when the clip was empty, so an off-screen frame is
				// stored with a non-positive size.
				dirty[0] = clip[0]; dirty[1] = clip[1]; dirty[2] = clip[2]; dirty[3] = clip[3]; 
				dirty[4] = frame;
			}
		} catch (Exception e) {
			System.out.println("\n\n*******************************************************\n" + "drawImageDirty " + e + 
					"\n*******************************************************\n\n");
		}

	}
	
	/** unpaints a region previously painted by drawImageDirty
	 * 
	 * @param g
	 * @param imgBG
	 * @param x
	 * @param y
	 * @param dirty - the rect returned by the associated drawImageDirty call
	 * NOTE:  resets dirty to indicate the undrawn state
	 */
	public void undrawImageDirty(Graphics g, Image imgBG, int x, int y, int[] dirty) {
		try {
			if (imgBG == null) {
				return;
			}

			clip[0] = (dirty[0] > BaseScreen.visibleRect.x0) ? dirty[0] : (int)BaseScreen.visibleRect.x0;
			clip[1] = (dirty[1] > BaseScreen.visibleRect.y0) ? dirty[1] : (int)BaseScreen.visibleRect.y0;
			clip[2] =   ((dirty[2] + dirty[0]) < ( BaseScreen.visibleRect.x0 + BaseScreen.visibleRect.w)) ? (dirty[2] + dirty[0]) : ( BaseScreen.visibleRect.x0 + BaseScreen.visibleRect.w);
			clip[2] -= clip[0];
			clip[3] =  ((dirty[3] + dirty[1]) < (BaseScreen.visibleRect.y0 + BaseScreen.visibleRect.h)) ? (dirty[3] + dirty[1]) : (BaseScreen.visibleRect.y0 + BaseScreen.visibleRect.h);
			clip[3] -= clip[1];
			
			// Frame -1 marks a record already undrawn, so a second call draws nothing.
			if (clip[2] > 0 && clip[3] > 0 && dirty[4] != -1) {
				if (ImageSequence.clipSet) {
					// ensure that the clip is correct after a viewport clip is done
					g.setClip(0,0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2);
					ImageSequence.clipSet = false;
				}
				g.drawRegion(imgBG, clip[0], clip[1], clip[2], clip[3], 0, clip[0], clip[1], Graphics.TOP | Graphics.LEFT);
				// Reset only after a non-empty restore; an empty or off-screen rect leaves the
				// frame number as it was.
				dirty[4] = -1;
			 }
		} catch (Exception e) {
			System.out.println("\n\n*******************************************************\n" + "undrawImageDirty " + e + " " + clip[0] + "," + clip[1] + "," + clip[2] + "," + clip[3] +
					"\n*******************************************************\n\n");
		}
	}
}
