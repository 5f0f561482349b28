/*
 * Builds sprites from a binary ".idx" index resource: one Sprite per name, holding its frame
 * rectangles and the PNG file each frame comes from, with the images optionally loaded at once.
 * Every instance joins a static list, so findImage can return an Image already loaded by any
 * sheet, and loadImage reuses such an image before creating a new one. loadCachedImage adds a
 * one-entry cache on top of that. When the index format has bit 1 set, each frame also carries a
 * character, and these are appended to the static glyphChars in frame order. releaseAll and
 * reloadAll drop and reload the images of every sprite in the sheet.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	private Hashtable sprites;
	private static Image lastImage = null;
	private static String lastPath;
	private static Vector loaders = new Vector();
	public static String glyphChars;
	public byte format;

	public SpriteSheet(String indexPath, boolean preload)
	{
		sprites = new Hashtable();

		// Reset to empty by each constructor, so it holds the characters of the latest sheet read.
		glyphChars = "";

		InputStream is = null;
		if ((is = getClass().getResourceAsStream(indexPath + ".idx")) != null)
			readIndex(indexPath, is, preload);
		// The sheet joins the list even when no index resource was found.
		loaders.addElement(this);

		Application.freeMemory();
	}

	private void readIndex(String indexPath, InputStream is, boolean preload)
	{
		DataInputStream idx = new DataInputStream(is);
		Application.freeMemory();

		// Drops the first character and everything from the first '.', e.g. "/gfx.x" gives "gfx",
		// so indexPath must contain a '.'.
		String imagePrefix = indexPath.substring(1, indexPath.indexOf("."));
		try
		{
			int version = idx.readShort();
			format = idx.readByte();

			// numFiles becomes each sprite's image count; total counts frames across all sprites
			// and ends the loop below.
			int numFiles = idx.readShort();
			int total = idx.readShort();

			int frames = 0;
			for (int i = 0; frames < total; i++)
			{
				int frameCount = idx.readShort();
				String spriteName = idx.readUTF();

				Sprite sprite = (Sprite) sprites.get(spriteName);
				sprite = null;
				sprite = new Sprite();
				// A name seen before is replaced by a fresh sprite.
				sprites.put(spriteName, sprite);

				// format is passed as the sprite's flags, so its bit 0x2 selects the 8-short frame
				// layout.
				sprite.init(format, frameCount, numFiles);
				for (int f = 0; f < frameCount; f++)
				{
					byte resource = idx.readByte();
					byte fileNo = idx.readByte();

					short chData = -1;

					String path;
					// Example: prefix "gfx" gives "gfx_03.png" for fileNo 3 and "gfx_12.png" for
					// fileNo 12.
					if (fileNo > 9)
						path = imagePrefix + "_" + fileNo + ".png";
					else
						path = imagePrefix + "_0" + fileNo + ".png";
					sprite.getOrAddName(path);
					if (sprite.imageIndices != null)
						sprite.imageIndices[f] = (byte) sprite
								.indexOfName(path);
					short data0 = 0;
					short data1 = 0;
					short width2 = 0;
					short height2 = 0;
					short pivotX = 0;
					short pivotY = 0;
					// Bit 4 marks a compact frame: width and height come as single bytes, three
					// shorts are skipped and the offsets stay 0. Otherwise the offsets and size
					// come as four shorts.
					if ((resource & 4) != 0)
					{
						width2 = idx.readByte();
						height2 = idx.readByte();
						for (int pad = 0; pad < 3; pad++)
							idx.readShort();
					}
					else
					{
						data0 = idx.readShort();
						data1 = idx.readShort();
						width2 = idx.readShort();
						height2 = idx.readShort();
					}
					int blitWidth = 0;
					int blitHeight = 0;
					pivotY = 0;
					pivotX = 0;
					// Bit 1 adds pivotX and blitWidth, and bit 2 adds pivotY and blitHeight;
					// without them these stay 0.
					if ((resource & 1) != 0)
					{
						pivotX = idx.readShort();
						blitWidth = idx.readShort();
					}
					if ((resource & 2) != 0)
					{
						pivotY = idx.readShort();
						blitHeight = idx.readShort();
					}
					if ((format & 1) != 0)
					{
						chData = idx.readShort();
					}
					sprite.setFrame(f, data0, data1, width2, height2, pivotX,
							pivotY, blitWidth, blitHeight);

					if (preload)
						loadFrameImage(sprite, f);
					if ((format & 1) != 0)
					{
						glyphChars += (char) chData;
					}
					frames++;
				}
			}

			if ((format & 4) != 0)
			{
				int imgCount = idx.readShort();
				// the count read here is compared against the number of frames read
				for (int i = 0; i < imgCount;)
				{
					int totalFrames = idx.readShort();
					String spriteName = idx.readUTF();

					Sprite sprite = (Sprite) sprites.get(spriteName);
					sprite = null;
					sprite = new Sprite();
					sprites.put(spriteName, sprite);

					// Sprites in this section use the 4-short layout and a single image.
					sprite.init((byte) 0, totalFrames, 1);
					for (int j = 0; j < totalFrames; j++)
					{
						int x = idx.readShort();
						int y = idx.readShort();
						int wx = idx.readShort();
						int wy = idx.readShort();

						sprite.setFrame(j, x, y, wx, wy, 0, 0, 0, 0);
						i++;
					}
				}
			}

			// An IOException ends reading early, keeping the sprites built so far and skipping
			// close.
			idx.close();
		}
		catch (IOException e)
		{
		}

		Application.freeMemory();
	}

	public static final Image loadImage(String fileName)
	{
		Image img;
		// An image any sheet already holds under the same path is returned without creating
		// another.
		if ((img = findImage(fileName)) != null)
		{
			return img;
		}

		Application.freeMemory();
		Application.freeMemory();
		try
		{
			System.out.println("Loading PNG " + fileName);
			Image img2 = Image.createImage(fileName);

			Application.freeMemory();
			return img2;
		}
		catch (Exception e)
		{
			System.out.println("** Failed loading PNG " + fileName + " **");
		}

		// A failed load is logged and gives null.
		return null;
	}

	public final Sprite getSprite(String path)
	{
		return (Sprite) sprites.get(path);
	}

	public static final Image loadCachedImage(String fileName)
	{
		// A null lastImage forces a load, which also avoids comparing against a null lastPath; the
		// "/" is added because names are stored without it.
		if ((lastImage == null) || (lastPath.compareTo(fileName) != 0))
		{
			lastImage = null;
			lastImage = loadImage("/" + fileName);
			lastPath = fileName;
		}

		return lastImage;
	}

	public static final void loadFrameImage(Sprite sprite, int frame)
	{
		// Without imageIndices every frame uses slot 0; the slot is loaded only when empty.
		byte imgIndex = sprite.imageIndices != null ? sprite.imageIndices[frame] : 0;
		if (sprite.images[imgIndex] == null)
		{
			String path = (String) sprite.names.elementAt(imgIndex);
			sprite.images[imgIndex] = loadCachedImage(path);
		}
	}

	public final void releaseAll()
	{
		Enumeration elements = sprites.elements();
		while (elements.hasMoreElements())
		{
			Sprite spr = (Sprite) elements.nextElement();
			spr.releaseImages();
		}
		// Clearing the one-entry cache makes loadCachedImage load the image again instead of
		// returning the released one.
		lastImage = null;
	}

	public final void reloadAll()
	{
		Enumeration elements = sprites.elements();
		while (elements.hasMoreElements())
		{
			Sprite spr = (Sprite) elements.nextElement();
			spr.reloadImages();
		}
	}

	public final static Image findImage(String path)
	{
		for (int i = 0; i < loaders.size(); i++)
		{
			SpriteSheet ld = (SpriteSheet) loaders.elementAt(i);
			Image img;
			if ((img = ld.findLoadedImage(path)) != null)
				return img;
		}
		return null;
	}

	public final Image findLoadedImage(String path)
	{
		Enumeration elements = sprites.elements();

		while (elements.hasMoreElements())
		{
			Sprite spr = (Sprite) elements.nextElement();
			for (int k = 0; k < spr.names.size(); k++)
			{
				String imgPath = (String) spr.names.elementAt(k);

				// Only loaded images match, and the path is compared against the stored name with
				// a leading slash.
				if ((spr.images[k] != null) &&
                                    (path.equals("/" + imgPath)))
				{
					return spr.images[k];
				}
			}
		}

		return null;
	}
}
