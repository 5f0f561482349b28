package com.dorbeno.j2me.lib.canvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Named sprites from one .is file, written from its callers (GameMenuScreen, OpponentSelectScreen).
 * The .is layout: int count; per sprite UTF name, short frames, per frame short x, y, w, h; then
 * the PNG image all frames are cut from. The sprites exist from the start; unload drops their
 * image, load/reload read it again (a sheet built with loadNow false starts unloaded).
 */
public final class SpriteSheet {
	private final String path;
	private final Hashtable sprites = new Hashtable();

	public SpriteSheet(String path, boolean loadNow) {
		this.path = path;
		load();
		if (!loadNow) unload();
	}

	public final void load() {
		try {
			InputStream in = SpriteSheet.class.getResourceAsStream(path);
			if (in == null) return;
			DataInputStream dis = new DataInputStream(in);
			int count = dis.readInt();
			String[] names = new String[count];
			short[][] rects = new short[count][];
			for (int i = 0; i < count; i++) {
				names[i] = dis.readUTF();
				int frames = dis.readShort();
				rects[i] = new short[frames * 4];
				for (int j = 0; j < rects[i].length; j++) rects[i][j] = dis.readShort();
			}
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			int b;
			while ((b = dis.read()) != -1) png.write(b);
			dis.close();
			byte[] data = png.toByteArray();
			Image img = Image.createImage(data, 0, data.length);
			for (int i = 0; i < count; i++) {
				Sprite s = (Sprite) sprites.get(names[i]);
				int frames = rects[i].length / 4;
				if (s == null || s.frameCount != frames) {
					s = new Sprite(img, frames);
					sprites.put(names[i], s);
				}
				s.image = img;
				for (int j = 0; j < frames; j++) {
					s.setFrameRect(j, rects[i][j * 4], rects[i][j * 4 + 1], rects[i][j * 4 + 2], rects[i][j * 4 + 3]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void reload() {
		load();
	}

	public final void unload() {
		for (java.util.Enumeration e = sprites.elements(); e.hasMoreElements();) {
			((Sprite) e.nextElement()).image = null;
		}
	}

	/** Null when the sheet has no sprite of that name. */
	public final Sprite getSprite(String name) {
		return (Sprite) sprites.get(name);
	}

	/** Null when the image is missing or unreadable. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}
}
