/*
 * Keeps a sprite's frames in one short array, 4 or 8 values per frame, and draws them with
 * Graphics.drawRegion. Callers set up with Init, fill frames with setFrame, register image names
 * with addImageName, and load the images with loadImages. Frames are then drawn singly or as
 * sequences, where each entry is a frame index with an x and y offset. The draw methods trim the
 * source rectangle to the image's size and ignore any exception. paintFrameIfVisible skips frames
 * outside the screen area given by ScaledCanvas; paintFrameInternal applies that test only when
 * its anchor is 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite made of frames cut from one or more images.
 *
 * Each frame stores its source rectangle in an image and, when flag 2 is set,
 * an anchor offset as well. Frame sequences place several frames relative to
 * a common position.
 */
public final class Sprite implements Drawable {

	private static boolean enabled = false;

	/* Flag 2 marks anchored frames, which store 8 values per frame instead of 4. */
	private byte flags, stride;
	private short[] frameData;

	public int frameCount;
	public Vector imageNames = new Vector();
	public Image[] images;
	public byte[] imageIndex;
	/**
	 * sequences[s][i] holds a frame index, an x offset and a y offset; setSequences stores both
	 * arrays as given.
	 */
	private short[][][] sequences;
	private short[] sequenceFlags;

	/**
	 * These scratch arrays are shared by every sprite, so their contents hold only during a single
	 * clipped draw.
	 */
	private static int[] clipRect = new int[4];
	private static int[] drawRect = new int[4];

	public static boolean clipping = false;

	/**
	 * Unanchored frames store x, y, width and height. Anchored frames (flag 2) store x, y, width,
	 * height, anchorX, anchorY, pivotX and pivotY, so anchored frame 3 starts at index 24.
	 * imageIndex exists only when there is more than one image; otherwise every frame uses
	 * images[0].
	 */
	public final void Init(byte bflags, int frameCount, int num_preloaded_images) {
		flags = bflags;
		this.frameCount = frameCount;
		stride = (flags & 2) != 0 ? (byte)8 : (byte)4;
		frameData = new short[this.frameCount * stride];
		if (num_preloaded_images > 1) {
			imageIndex = new byte[this.frameCount];
		}
		images = new Image[num_preloaded_images];
	}

	/**
	 * For unanchored frames the pivot reads the same slots as width and height.
	 */
	public final short getPivotX(int frame) {
		if ((flags & 2) != 0) {
			return frameData[frame * stride + 6];
		} else {
			return frameData[frame * stride + 2];
		}
	}

	public final short getPivotY(int frame) {
		if ((flags & 2) != 0) {
			return frameData[frame * stride + 7];
		} else {
			return frameData[frame * stride + 3];
		}
	}

	private final short frameX(int frame) {
		return frameData[frame * stride];
	}

	private final short frameY(int frame) {
		return frameData[frame * stride + 1];
	}

	private final short frameW(int frame) {
		return frameData[frame * stride + 2];
	}

	private final short frameH(int frame) {
		return frameData[frame * stride + 3];
	}

	public final short getAnchorX(int frame) {
		if ((flags & 2) != 0) {
			return frameData[frame * stride + 4];
		}
		return 0;
	}

	public final short getAnchorY(int frame) {
		if ((flags & 2) != 0) {
			return frameData[frame * stride + 5];
		}
		return 0;
	}

	/**
	 * In anchored mode, aw and ah become the size and refx and refy the pivot. Without flag 2,
	 * refx and refy go into the width and height slots, and the size and anchor arguments are not
	 * stored.
	 */
	public final void setFrame(int frame, int x, int y, int refx, int refy,
	int axx, int axy, int aw, int ah) {
		if ((flags & 2) != 0) {
			frameData[frame * stride] = (short) x;
			frameData[frame * stride + 1] = (short) y;
			frameData[frame * stride + 4] = (short) axx;
			frameData[frame * stride + 5] = (short) axy;
			frameData[frame * stride + 2] = (short) aw;
			frameData[frame * stride + 3] = (short) ah;
			frameData[frame * stride + 6] = (short) refx;
			frameData[frame * stride + 7] = (short) refy;
		} else {
			frameData[frame * stride] = (short) x;
			frameData[frame * stride + 1] = (short) y;
			frameData[frame * stride + 2] = (short) refx;
			frameData[frame * stride + 3] = (short) refy;
		}
	}

	/**
	 * Adds the given name to the list of image files to load, and returns the image's index within imageNames.
	 */
	public final int addImageName(String newName) {
		// An equal name reuses its existing index, so a name added twice takes one slot.
		int i = indexOfImageName(newName);
		if (i == -1) {
			i = imageNames.size();
			imageNames.addElement(newName);
		}
		return i;
	}

	public final int indexOfImageName(String imageName) {
		for (int i = 0; i < imageNames.size(); ++i) {
			if (((String) imageNames.elementAt(i)).equals(imageName)) {
				return i;
			}
		}
		return -1;
	}

	public final Image getFrameImage(int frame) {
		return imageIndex == null
			? images[0]
			: images[imageIndex[frame]];
	}

	/**
	 * Replacing a slot changes every frame that shares it.
	 */
	public final void setFrameImage(int frame, Image image) {
		if (imageIndex == null) {
			images[0] = image;
		} else {
			// Stores into the image slot used by the given frame.
			images[imageIndex[frame]] = image;
		}
	}

	/**
	 * Fills only empty slots, through ImageBank with a leading '/' added to the name. images needs
	 * a slot for each name.
	 */
	public final void loadImages() {
		for (int i = 0; i < imageNames.size(); ++i) {
			String imgName = (String) imageNames.elementAt(i);
			if (images[i] == null) {
				images[i] = ImageBank.findOrLoadImage("/" + imgName);
			}
		}
	}

	public final void setSequences(short[][][] s, short[] f) {
		sequences = s;
		sequenceFlags = f;
	}

	/**
	 * Non-negative offsets have the frame's pivot added before the absolute value is taken;
	 * negative offsets count by their size alone. Entries at x 10 with pivot 30 and at x -50 give
	 * max(40, 50) = 50.
	 */
	public final int getMaxExtentX(int sequence) {
		int maxExtentX = 0;
		for (int i = 0, L = sequences[sequence].length; i < L; ++i) {
			int f = sequences[sequence][i][0];
			int x = sequences[sequence][i][1];
			if (x >= 0) {
				x += getPivotX(f);
			}
			x = Math.abs(x);
			if (x > maxExtentX) {
				maxExtentX = x;
			}
		}
		return maxExtentX;
	}

	public final int getMaxExtentY(int sequence) {
		int maxExtentY = 0;
		for (int i = 0, L = sequences[sequence].length; i < L; ++i) {
			int f = sequences[sequence][i][0];
			int y = sequences[sequence][i][2];
			if (y >= 0) {
				y += getPivotY(f);
			}
			y = Math.abs(y);
			if (y > maxExtentY) {
				maxExtentY = y;
			}
		}
		return maxExtentY;
	}

	public final int getFrameImageIndex(int sequence, int subsequence) {
		return getPivotY(sequences[sequence][subsequence][0]);
	}

	public final int getSequenceLength(int sequence) {
		return sequences[sequence].length;
	}

	/**
	 * Flag 0x20 adds each frame's pivot Y to its offset, and flag 8 adds its pivot X. Every frame
	 * is drawn with anchor 20 (top-left) and no transform.
	 */
	public final void paintSequence(Graphics g, int sequence,
	int cx, int cy, int seqFlags) {
		for (int i = 0, L = sequences[sequence].length; i < L; ++i) {
			int f = sequences[sequence][i][0];
			int x = sequences[sequence][i][1];
			int y = sequences[sequence][i][2];
			if ((seqFlags & 0x20) != 0) {
				y += getPivotY(f);
			}
			if ((seqFlags & 8) != 0) {
				x += getPivotX(f);
			}
			this.paintFrameInternal(g, f, cx + x, cy + y, 0, seqFlags);
		}
	}

	/**
	 * Draws one sequence entry at its offset plus cx and cy, anchored top-left. Unlike
	 * paintSequence, it adds no pivot.
	 */
	public final void paintFrameAt(Graphics g, int sequence,
	int subsequence, int cx, int cy, int seqFlags, int frameDuration) {
		int f = sequences[sequence][subsequence][0];
		int x = sequences[sequence][subsequence][1];
		int y = sequences[sequence][subsequence][2];
		this.paintFrameInternal(g, f, x + cx, y + cy, 0, 20);
	}

	/**
	 * The slice's top-left corner sits half a slice up and to the left of cx, cy. The image's
	 * top-left slice is drawn there. Then the clip is narrowed to that slice and the whole image
	 * is drawn again at the same corner, and the clip is left set when the method returns.
	 */
	public static void drawImageCentered(Graphics g, Image img, int cx, int cy,
	int theta, int slice, int sliceWidth, int sliceHeight, int index, int col) {
		if ((img == null) || (g == null)) {
			return;
		}

		int dx = 0;
		int dy = 0;

		int x = cx - (sliceWidth >> 1);
		int y = cy - (sliceHeight >> 1);

		g.drawRegion(img, dx, dy, sliceWidth, sliceHeight, 0, x, y, 20);

		g.setClip(x, y, sliceWidth, sliceHeight);
		g.drawImage(img, x - dx, y - dy, 20);
	}

	public final void paintFrameClipped(Graphics g, int f, int cx, int cy) {

		if ((flags & 2) != 0) {
			cx += getAnchorX(f);
			cy += getAnchorY(f);
		}

		/* Clip to a fixed 320x240 area. */
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = 320;
		clipRect[3] = 240;
		paintFrameClipped(g, f, cx, cy, clipRect);
	}

	/**
	 * drawRect is where the frame's screen rectangle meets clip, and the source origin moves in by
	 * the same amount the destination was pushed. A frame 40 wide at cx -10 with the clip starting
	 * at 0 draws 30 pixels at x 0, taken from 10 pixels into the frame.
	 */
	private void paintFrameClipped(Graphics g, int f, int cx, int cy, int[] clip) {
		try {
			if (getFrameImage(f) == null) {
				return;
			}
			drawRect[0] = cx > clip[0] ? cx : clip[0];
			drawRect[1] = cy > clip[1] ? cy : clip[1];
			// Trims the frame so its source ends inside the image: a frame at x 100 and 50 wide in
			// a 120-wide image keeps 20 pixels.
			int frameWidth = ((frameX(f) + frameW(f) < getFrameImage(f).getWidth()) ? (frameX(f) + frameW(f)) : getFrameImage(f).getWidth()) - frameX(f);
			int frameHeight = ((frameY(f) + frameH(f) < getFrameImage(f).getHeight()) ? (frameY(f) + frameH(f)) : getFrameImage(f).getHeight()) - frameY(f);
			drawRect[2] = (cx + frameWidth < clip[0] + clip[2] ? cx + frameWidth : clip[0] + clip[2]) - drawRect[0];
			drawRect[3] = (cy + frameHeight < clip[1] + clip[3] ? cy + frameHeight : clip[1] + clip[3]) - drawRect[1];
			if (drawRect[2] > 0 && drawRect[3] > 0) {
				// Rectangle intersects bounds, so draw the visible part.
				g.drawRegion(getFrameImage(f), frameX(f) + (drawRect[0] - cx), frameY(f) + (drawRect[1] - cy), drawRect[2], drawRect[3], 0, drawRect[0], drawRect[1], 20);
			}
		} catch (Exception e) {
			/* Drawing errors are ignored. */
		}
	}

	public final void paintFrameIfVisible(Graphics g, int f, int cx, int cy, int anchor) {
		try {
			if (getFrameImage(f) == null) {
				return;
			}

			// Visible when the frame's width-by-height box overlaps the screen-sized area that
			// starts at the ScaledCanvas bounds origin.
			if (cx + frameW(f) > ScaledCanvas.bounds.originX
			&& cx - ScaledCanvas.bounds.originX < ScaledCanvas.screenWidth
			&& cy + frameH(f) > ScaledCanvas.bounds.originY
			&& cy - ScaledCanvas.bounds.originY < ScaledCanvas.screenHeight) {
				int vw = ((frameX(f) + frameW(f) < getFrameImage(f).getWidth()) ? (frameX(f) + frameW(f)) : getFrameImage(f).getWidth()) - frameX(f);
				int vh = ((frameY(f) + frameH(f) < getFrameImage(f).getHeight()) ? (frameY(f) + frameH(f)) : getFrameImage(f).getHeight()) - frameY(f);
				// Transform 2 draws the frame mirrored.
				g.drawRegion(getFrameImage(f), frameX(f), frameY(f), vw, vh, 2, cx, cy, 20);
			}
		} catch (Exception e) {
			/* Drawing errors are ignored. */
		}
	}

	public final int getFrameWidth(int f) {
		return frameData[f * stride + 2];
	}

	public final int getFrameHeight(int f) {
		return frameData[f * stride + 3];
	}

	public final void drawFrame(Graphics g, int f, int x, int y) {
		paintFrameInternal(g, f, x, y, 0, 20);
	}

	/**
	 * rotstep is passed straight to drawRegion as its transform. A value outside the eight
	 * standard transforms makes drawRegion throw, which is caught, so nothing is drawn.
	 */
	public final void drawFrameTransformed(Graphics g, int f, int x, int y, int rotstep) {
		paintFrameInternal(g, f, x, y, rotstep, 20);
	}

	private void paintFrameInternal(Graphics g, int f, int cx, int cy, int rotstep, int anchor) {
		try {
			if (getFrameImage(f) == null) {
				return;
			}
			// The visibility test runs only when anchor is 0. Every caller in this class passes
			// 20, so these draws are never culled.
			if (anchor != 0
			|| (cx + frameW(f) > ScaledCanvas.bounds.originX
			&& cx - ScaledCanvas.bounds.originX < ScaledCanvas.screenWidth
			&& cy + frameH(f) > ScaledCanvas.bounds.originY
			&& cy - ScaledCanvas.bounds.originY < ScaledCanvas.screenHeight)) {
				int vw = ((frameX(f) + frameW(f) < getFrameImage(f).getWidth()) ? (frameX(f) + frameW(f)) : getFrameImage(f).getWidth()) - frameX(f);
				int vh = ((frameY(f) + frameH(f) < getFrameImage(f).getHeight()) ? (frameY(f) + frameH(f)) : getFrameImage(f).getHeight()) - frameY(f);
				g.drawRegion(getFrameImage(f), frameX(f), frameY(f), vw, vh, rotstep, cx, cy, anchor);
			}
		} catch (Exception e) {
			/* Drawing errors are ignored. */
		}
	}
}
