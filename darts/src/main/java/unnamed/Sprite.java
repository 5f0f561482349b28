/*
 * Holds a set of frames cut from one or more images, each frame stored as eight shorts in one flat
 * array and drawn by clipping to its cut rectangle. Images are fetched through
 * ImageCache.ensureLoaded whenever a frame's image is asked for. This lets release drop them and a
 * later draw load them again. Each draw saves the Graphics clip, narrows it, draws, and then puts
 * the saved clip back, so callers keep their own clip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A group of frames cut from one or more images (ImageCache reads them from a .idx file).
 * Per frame: source x, y, width, height and, with flag 2, the offset and the original size.
 */
public final class Sprite
{
	public static boolean clipDirty = true;
	public static boolean clipEnabled = true;
	public static boolean clipActive = false;

	public byte flags;
	public int frameCount;
	/**
	 * Eight shorts per frame, at f * 8: source x, y, width and height, draw offset x and y, then
	 * the width and height the size getters report.
	 */
	public short[] frames;
	public Image[] images;
	/**
	 * Maps each frame to its image; it stays null for a single image, and then every frame uses
	 * images[0].
	 */
	public byte[] frameIndexes;
	public Vector paths = new Vector();

	public final void init(byte flags, int frameCount, int imageCount)
	{
		this.flags = flags;
		this.frameCount = frameCount;
		frames = new short[frameCount * 8];
		if (imageCount > 1)
			frameIndexes = new byte[frameCount];
		// At least one slot, so loadSprite and getImage can always index images[0], even when
		// imageCount is 0.
		images = new Image[imageCount < 1 ? 1 : imageCount];
	}

	public final void addPath(String path)
	{
		// Duplicates are skipped; Vector.indexOf compares with equals, so an equal string is not
		// added twice.
		if (pathIndex(path) < 0)
			paths.addElement(path);
	}

	public final int pathIndex(String path)
	{
		return paths.indexOf(path);
	}

	public final void setFrame(int f, int x, int y, int w, int h, int ox, int oy, int ow, int oh)
	{
		int i = f * 8;
		frames[i] = (short) x;
		frames[i + 1] = (short) y;
		frames[i + 2] = (short) w;
		frames[i + 3] = (short) h;
		frames[i + 4] = (short) ox;
		frames[i + 5] = (short) oy;
		// Without flag 2 the reported size is the cut size. For example, w=20 and ow=32 stores 20,
		// or 32 when flag 2 is set.
		frames[i + 6] = (short) ((flags & 2) != 0 ? ow : w);
		frames[i + 7] = (short) ((flags & 2) != 0 ? oh : h);
	}

	public static final Sprite loadSprite(String path)
	{
		Sprite s = new Sprite();
		Image img = ImageCache.loadImage(path);
		s.init((byte) 0, 1, 1);
		// Stores the path without its first character.
		s.paths.addElement(path.substring(1));
		s.images[0] = img;
		// If the image did not load, the frame keeps its zeroed entries, so its width and height
		// read 0.
		if (img != null)
			s.setFrame(0, 0, 0, img.getWidth(), img.getHeight(), 0, 0, 0, 0);
		return s;
	}

	public final Image getImage(int f)
	{
		ImageCache.ensureLoaded(this, f);
		// The load comes first, so the slot read here is filled if ImageCache can load it.
		return images[frameIndexes != null ? frameIndexes[f] : 0];
	}

	public final short getFrameWidth(int f)
	{
		return frames[f * 8 + 6];
	}

	public final short getFrameHeight(int f)
	{
		return frames[f * 8 + 7];
	}

	public final short frameWidth(int f)
	{
		return getFrameWidth(f);
	}

	public final short frameHeight(int f)
	{
		return getFrameHeight(f);
	}

	public final short getWidth(int f)
	{
		return getFrameWidth(f);
	}

	public final short getHeight(int f)
	{
		return getFrameHeight(f);
	}

	// preloads every image of the group
	public final void load()
	{
		for (int f = 0; f < frameCount; ++f)
			ImageCache.ensureLoaded(this, f);
	}

	// drops the images; they load again when drawn
	public final void release()
	{
		for (int i = 0; i < images.length; ++i)
			images[i] = null;
	}

	public final void unload()
	{
		release();
	}

	public final void drawFrame(Graphics g, int f, int x, int y)
	{
		Image img = getImage(f);
		// A frame whose image is still missing is skipped without drawing anything.
		if (img == null)
			return;
		int i = f * 8;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int dx = x + frames[i + 4], dy = y + frames[i + 5];
		// clipRect intersects with the current clip, so the frame never paints outside the
		// caller's clip. Shifting the image by the source x and y puts the cut region at dx, dy.
		// For example, with a source of 40,0 sized 16x16, an offset of 2,0 and a draw at 10,10,
		// dx=12 and the image goes to -28,10, showing columns 40 to 55 at 12 to 27.
		g.clipRect(dx, dy, frames[i + 2], frames[i + 3]);
		g.drawImage(img, dx - frames[i], dy - frames[i + 1], Graphics.TOP | Graphics.LEFT);
		// Restores the saved clip; without it, later drawing would stay confined to this frame.
		g.setClip(cx, cy, cw, ch);
	}

	public final void draw(Graphics g, int f, int x, int y, int[] clip)
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// The clip array holds x, y, width and height, intersected with the current clip, and the
		// original clip is restored afterwards.
		g.clipRect(clip[0], clip[1], clip[2], clip[3]);
		drawFrame(g, f, x, y);
		g.setClip(cx, cy, cw, ch);
	}
}
