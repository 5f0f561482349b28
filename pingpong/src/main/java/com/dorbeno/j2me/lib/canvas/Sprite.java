package com.dorbeno.j2me.lib.canvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, written from its callers (GameMenuScreen, OpponentSelectScreen): each
 * frame is a rectangle of the image, drawn with its top-left corner at the given point.
 */
public final class Sprite {
	public Image image;
	public int frameCount;
	private short[] fx;
	private short[] fy;
	private short[] fw;
	private short[] fh;

	public Sprite(Image image, int frames) {
		this.image = image;
		this.frameCount = frames;
		fx = new short[frames];
		fy = new short[frames];
		fw = new short[frames];
		fh = new short[frames];
	}

	/** One frame, the whole image; null when the image cannot be loaded. */
	public static Sprite load(String path) {
		Image img = SpriteSheet.loadImage(path);
		if (img == null) return null;
		Sprite s = new Sprite(img, 1);
		s.setFrameRect(0, 0, 0, img.getWidth(), img.getHeight());
		return s;
	}

	/** A blank sprite of frames w x h side by side, to copy frames into. */
	public static Sprite create(int w, int h, int frames, byte fill) {
		Sprite s = new Sprite(Image.createImage(w * frames > 0 ? w * frames : 1, h > 0 ? h : 1), frames);
		for (int i = 0; i < frames; i++) s.setFrameRect(i, i * w, 0, w, h);
		return s;
	}

	public final void copyFrame(Sprite src, int srcFrame, int dstFrame) {
		if (src == null || src.image == null || srcFrame < 0 || srcFrame >= src.frameCount) return;
		Graphics g = image.getGraphics();
		g.setClip(getFrameX(dstFrame), getFrameY(dstFrame), getFrameWidth(dstFrame), getFrameHeight(dstFrame));
		g.drawImage(src.image, getFrameX(dstFrame) - src.getFrameX(srcFrame), getFrameY(dstFrame) - src.getFrameY(srcFrame), 20);
	}

	private int users;

	/** Marks the frames in use while they are copied. */
	public final void acquire() {
		users++;
	}

	public final void release() {
		if (users > 0) users--;
	}

	public final void setFrameRect(int f, int x, int y, int w, int h) {
		fx[f] = (short) x;
		fy[f] = (short) y;
		fw[f] = (short) w;
		fh[f] = (short) h;
	}

	public final short getFrameX(int f) { return fx[f]; }
	public final short getFrameY(int f) { return fy[f]; }
	public final short getFrameWidth(int f) { return fw[f]; }
	public final short getFrameHeight(int f) { return fh[f]; }

	public final void drawFrame(Graphics g, int f, int x, int y) {
		if (image == null || f < 0 || f >= frameCount || fw[f] <= 0 || fh[f] <= 0) return;
		if (TextSupport.clipDirty) { // a clip left narrowed (the help pages' scroll bar) is widened first
			g.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
			TextSupport.clipDirty = false;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, fw[f], fh[f]);
		g.drawImage(image, x - fx[f], y - fy[f], 20);
		g.setClip(cx, cy, cw, ch);
	}

	/** Draws frame f inside clip {x, y, w, h} only. */
	public final void drawClipped(Graphics g, int f, int x, int y, int[] clip) {
		if (TextSupport.clipDirty) { // widened before the requested clip is applied
			g.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
			TextSupport.clipDirty = false;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(clip[0], clip[1], clip[2], clip[3]);
		drawFrame(g, f, x, y);
		g.setClip(cx, cy, cw, ch);
	}
}
