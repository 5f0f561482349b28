/*
 * Describes a sprite as frames cut from one or more images. Each frame is a record of stride
 * shorts in frameData, and an optional per-frame image index picks which image it comes from.
 * names keeps the image paths, so images can be dropped and reloaded by position. The draw methods
 * clip a frame's source rectangle to the image and the target rectangle to a viewport before
 * calling drawRegion. The static clipPending flag, which BitmapFont also reads, makes the next
 * actual draw reset the Graphics clip to twice the screen size first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * Bit 2 switches on the eight-short frame layout with draw offsets.
	 */
	public byte flags;
	public int frameCount;

	// shorts per frame
	public byte stride;
	// per frame: x, y, width, height; with flag 2 also
	// xOffset, yOffset, original width, original height
	public short[] frameData;

	// image paths, one per entry in images
	public Vector names = new Vector();

	public Image[] images;

	/**
	 * Present only when there is more than one image. Each entry picks that frame's slot in
	 * images.
	 */
	public byte[] frameImageIndex;

	public static boolean alwaysDraw = false;

	// allocated to avoid creation overhead
	private static int[] viewportBuffer = new int[4];

	private static int[] drawScratch = new int[4];

	/**
	 * With flag 2 this reads slot 6, which setRect fills from its ow argument. Without flag 2 it
	 * reads slot 2, the same slot getWidth2 reads.
	 */
	public final short getOrigWidth(int fr) {

		if ((flags & 2) != 0) {

			return frameData[fr * stride + 6];
		} else {

			return frameData[fr * stride + 2];
		}
	}

	public final short getOrigHeight(int fr) {

		if ((flags & 2) != 0) {

			return frameData[fr * stride + 7];
		} else {

			return frameData[fr * stride + 3];
		}
	}

	/**
	 * Allocates the frame table and image slots. With more than one image, every frame defaults to
	 * image 0 until frameImageIndex is filled.
	 */
	public final void init(byte flags_, int frames, int imgs) {

		flags = flags_;
		frameCount = frames;
		stride = (flags & 2) != 0 ? (byte) 8 : (byte) 4;

		frameData = new short[frameCount * stride];

		if (imgs > 1) {

			frameImageIndex = new byte[frameCount];
		}

		images = new Image[imgs];
	}

	/**
	 * Slots 0 to 3 always hold the source rectangle inside the image, whatever the flags.
	 */
	public final short getX(int fr) {

		return frameData[fr * stride + 0];
	}

	public final short getY(int fr) {

		return frameData[fr * stride + 1];
	}

	public final short getWidth2(int fr) {

		return frameData[fr * stride + 2];
	}

	public final short getHeight2(int fr) {

		return frameData[fr * stride + 3];
	}

	/**
	 * Without flag 2 a frame has no offset, so 0 is returned.
	 */
	private short getOffsetX(int fr) {

		if ((flags & 2) != 0) {

			return frameData[fr * stride + 4];
		} else {

			return 0;
		}
	}

	private short getOffsetY(int fr) {

		if ((flags & 2) != 0) {

			return frameData[fr * stride + 5];
		} else {

			return 0;
		}
	}

	/**
	 * With flag 2, w and h go to slots 2 and 3 and ow and oh go to slots 6 and 7. Values are cast
	 * to short, so anything outside the short range wraps.
	 */
	public final void setRect(int fr, int x, int y, int w, int h, int xo, int yo, int ow, int oh) {

		if ((2 & flags) != 0) {

			frameData[fr * stride + 0] = (short) x;
			frameData[fr * stride + 1] = (short) y;
			frameData[fr * stride + 4] = (short) (xo);
			frameData[fr * stride + 5] = (short) (yo);
			frameData[fr * stride + 2] = (short) (w);
			frameData[fr * stride + 3] = (short) (h);
			frameData[fr * stride + 6] = (short) (ow);
			frameData[fr * stride + 7] = (short) (oh);

			// Logs every eight-short frame to standard output.
			System.out.println("SET RECT : cropWidth : " + w + " : cropHeight : " + h + " : origWidth : " + ow + " : origHeight : " + oh);
		} else {

			// Without flag 2, xo, yo, ow and oh are ignored.
			frameData[fr * stride + 0] = (short) x;
			frameData[fr * stride + 1] = (short) y;
			frameData[fr * stride + 2] = (short) w;
			frameData[fr * stride + 3] = (short) h;
		}
	}

	/**
	 * Returns the existing index for a known name, so each path gets one slot. That slot is also
	 * the image slot loadImages fills.
	 */
	public final int addName(String s) {

		int n = 0;

		if ((n = indexOfName(s)) == -1) {

			n = names.size();

			names.addElement(s);
		}

		return n;
	}

	public final int indexOfName(String s) {

		int n = -1;

		for (int i = 0; i < names.size(); i++) {

			String n_ = (String) names.elementAt(i);

			if (n_.equals(s)) {

				n = i;
				break;
			}
		}

		return n;
	}

	/**
	 * With a single image, every frame reads from slot 0.
	 */
	public final Image getImage(int frame) {

		Image i = null;

		if (frameImageIndex == null) {

			i = images[0];
		} else {

			i = images[frameImageIndex[frame]];
		}

		return i;
	}

	// loaders

	public static final Sprite load(String path) {

		Sprite spr = new Sprite();

		int fromIndex = 0;

		if (path.startsWith("/")) {

			fromIndex = 1;
			path = path.substring(fromIndex, path.length());
		}

		spr.addName(path);

		spr.init((byte) 0, 1, 1);

		spr.images[0] = ImageLoader.loadImage("/" + path);

		if (spr.images[0] != null) {

			spr.setRect(0, 0, 0, spr.images[0].getWidth(), spr.images[0].getHeight(), 0, 0, 0, 0);
		} else {

			spr.setRect(0, 0, 0, 0, 0, 0, 0, 0, 0);
		}

		return spr;
	}

	public final void unloadImages() {

		for (int i = 0; i < images.length; i++) {

			images[i] = null;
		}
	}

	/**
	 * Fills only the empty slots by name index. This assumes names has no more entries than images
	 * has slots.
	 */
	public final void loadImages() {

		for (int i = 0; i < names.size(); i++) {

			String name = (String) names.elementAt(i);

			if (images[i] == null) {

				images[i] = ImageLoader.loadImage("/" + name);
			}
		}
	}

	/**
	 * Offsets apply only with flag 2. The frame is clipped to MainCanvas.viewport.
	 */
	public final void draw(Graphics g, int frame, int x, int y) {

		if ((2 & flags) != 0) {

			x += getOffsetX(frame);
			y += getOffsetY(frame);
		}

		viewportBuffer[0] = MainCanvas.viewport.x;
		viewportBuffer[1] = MainCanvas.viewport.y;
		viewportBuffer[2] = MainCanvas.viewport.width;
		viewportBuffer[3] = MainCanvas.viewport.height;

		drawInClip(g, frame, x, y, viewportBuffer);
	}

	/**
	 * Skips frames wholly outside the viewport unless alwaysDraw is set. anchor is passed as the
	 * drawRegion transform, and 0x14 is TOP | LEFT. Any exception silently ends the draw.
	 */
	public final void drawWithFlip(Graphics g, int frame, int x, int y, int anchor) {

		try {

			if (getImage(frame) == null) {

				return;
			}

			if (alwaysDraw || (x + getWidth2(frame) > MainCanvas.viewport.x && x - MainCanvas.viewport.x < MainCanvas.screenWidth && y + getHeight2(frame) > MainCanvas.viewport.y && y - MainCanvas.viewport.y < MainCanvas.screenHeight)) {

				if (clipPending) {

					g.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);

					clipPending = false;
				}

				// Clamps the source rectangle so it never reads past the image's right or bottom
				// edge.
				int w = FixedMath.min(getX(frame) + getWidth2(frame), getImage(frame).getWidth()) - getX(frame);
				int h = FixedMath.min(getY(frame) + getHeight2(frame), getImage(frame).getHeight()) - getY(frame);

				g.drawRegion(getImage(frame), getX(frame), getY(frame), w, h, anchor, x, y, 0x14);
			}
		} catch (Exception e) {
		}
	}

	public static boolean clipPending = false;

	/**
	 * clip holds x, y, width, height. Whatever is cut from the left or top is added to the source
	 * position. For example, with x = -3, clip x 0 and width 10, it draws 7 pixels at x 0 from
	 * source x + 3.
	 */
	public final void drawInClip(Graphics g, int frame, int x, int y, int[] clip) {

		try {

			if (getImage(frame) == null) {

				return;
			}

			drawScratch[0] = FixedMath.max(x, clip[0]);
			drawScratch[1] = FixedMath.max(y, clip[1]);

			int w = FixedMath.min(getX(frame) + getWidth2(frame), getImage(frame).getWidth()) - getX(frame);
			int h = FixedMath.min(getY(frame) + getHeight2(frame), getImage(frame).getHeight()) - getY(frame);

			drawScratch[2] = FixedMath.min(x + w, clip[0] + clip[2]) - drawScratch[0];
			drawScratch[3] = FixedMath.min(y + h, clip[1] + clip[3]) - drawScratch[1];

			// An empty or negative intersection draws nothing and leaves clipPending unchanged.
			if (drawScratch[2] > 0 && drawScratch[3] > 0) {

				if (clipPending) {

					g.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);

					clipPending = false;
				}

				g.drawRegion(getImage(frame), getX(frame) + (drawScratch[0] - x), getY(frame) + (drawScratch[1] - y), drawScratch[2], drawScratch[3], 0, drawScratch[0], drawScratch[1], 0x14);
			}
		} catch (Exception e) {
		}
	}
}
