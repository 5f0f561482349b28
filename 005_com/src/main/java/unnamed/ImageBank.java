/*
 * Loads sprite-set indexes from .idx resources and keeps every constructed bank in a static
 * registry, so banks can share PNG images. The constructor parses the index into named SpriteSheet
 * sets. When preloading, it fetches each frame's image through findImage, which searches images
 * already held by registered banks before reading the PNG. A one-entry cache of the last fetched
 * image spans all banks. pendingText collects per-frame character codes from the latest load.
 * After release, findImage no longer reuses that bank's images.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageBank
{
	/**
	 * Maps set name to SpriteSheet; a later set with the same name replaces the earlier one.
	 */
	private Hashtable sets;
	/**
	 * One-entry image cache shared by all banks while preloading.
	 */
	private static Image lastImage;

	private static String lastName;
	/**
	 * Index header flags: bit 1 adds a char code per frame, bit 4 adds a block of rectangle sets.
	 */
	private byte flags;
	/**
	 * Registered banks in creation order; findImage searches them in this order.
	 */
	private static Vector banks;

	private static String pendingText;

	public ImageBank(String path, boolean preload)
	{
		this.sets = new Hashtable();
		pendingText = "";
		InputStream stream;
		// A missing index leaves the bank with no sets, but it is still registered.
		if ((stream = this.getClass().getResourceAsStream(path + ".idx")) != null)
		{
			this.load(path, stream, preload);
		}

		// Registration happens only after load, so preloading inside load never finds this bank's
		// own images through findImage.
		banks.addElement(this);
		Application.collectGarbage();
	}

	// Reads the .idx index: a header, the sprite sets with their frames and,
	// when flag 4 is set, a second block of plain rectangle sets.
	private void load(String path, InputStream input, boolean preload)
	{
		DataInputStream data = new DataInputStream(input);
		Application.reportMemory();
		// Drops the first character and stops before the first '.', so "/hud.res" gives "hud";
		// this throws unless the first '.' is at index 1 or later.
		String baseName = path.substring(1, path.indexOf("."));

		try
		{
			// The leading header short is read and ignored.
			data.readShort();
			this.flags = data.readByte();
			short imageSlots = data.readShort();
			short setCount = data.readShort();

			int set = 0;
			while (set < setCount)
			{
				short frameCount = data.readShort();
				String setName = data.readUTF();
				this.sets.get(setName);

				SpriteSheet sheet = new SpriteSheet();
				this.sets.put(setName, sheet);
				sheet.init(this.flags, frameCount, imageSlots);

				for (int frame = 0; frame < frameCount; ++frame)
				{
					byte frameFlags = data.readByte();
					byte imageNumber = data.readByte();
					short charCode = -1;
					String fileName;
					// Image numbers are padded to two digits: 3 gives "hud_03.png" and 12 gives
					// "hud_12.png".
					if (imageNumber > 9)
					{
						fileName = baseName + "_" + imageNumber + ".png";
					}
					else
					{
						fileName = baseName + "_0" + imageNumber + ".png";
					}

					sheet.getOrAddName(fileName);
					// Without an imageIndex table, every frame maps to image slot 0.
					if (sheet.imageIndex != null)
					{
						sheet.imageIndex[frame] = (byte) sheet.indexOfName(fileName);
					}

					short x = 0;
					short y = 0;
					short width;
					short height;
					if ((frameFlags & 4) != 0)
					{
						// Compact frame: byte-sized size followed by three skipped values
						width = data.readByte();
						height = data.readByte();
						for (int skip = 0; skip < 3; ++skip)
						{
							data.readShort();
						}
					}
					else
					{
						x = data.readShort();
						y = data.readShort();
						width = data.readShort();
						height = data.readShort();
					}

					// Values are read as X1, Y1, then X2, Y2, while setFrame takes both X values
					// before both Y values.
					short extraX1 = 0;
					short extraX2 = 0;
					short extraY1 = 0;
					short extraY2 = 0;
					if ((frameFlags & 1) != 0)
					{
						extraX1 = data.readShort();
						extraY1 = data.readShort();
					}

					if ((frameFlags & 2) != 0)
					{
						extraX2 = data.readShort();
						extraY2 = data.readShort();
					}

					if ((this.flags & 1) != 0)
					{
						charCode = data.readShort();
					}

					sheet.setFrame(frame, x, y, width, height, extraX1, extraX2, extraY1, extraY2);
					if (preload)
					{
						byte slot = sheet.imageIndex != null ? sheet.imageIndex[frame] : (byte) 0;

						if (sheet.images[slot] == null)
						{
							String imageName = (String) sheet.names.elementAt(slot);
							Image[] images = sheet.images;
							// findImage runs only when the file differs from the previous fetch;
							// consecutive frames from one file reuse lastImage.
							if (lastImage == null || lastName.compareTo(imageName) != 0)
							{
								lastImage = null;
								lastImage = findImage("/" + imageName);
								lastName = imageName;
							}

							images[slot] = lastImage;
						}
					}

					if ((this.flags & 1) != 0)
					{
						pendingText += (char) charCode;
					}

					++set;
				}
			}

			// Rectangle sets hold four shorts per frame and no image; Java evaluates arguments
			// left to right, so they are read as x, y, width, height.
			if ((this.flags & 4) != 0)
			{
				short rectSetCount = data.readShort();
				int rectSet = 0;

				while (rectSet < rectSetCount)
				{
					short frameCount = data.readShort();
					String setName = data.readUTF();
					this.sets.get(setName);

					SpriteSheet sheet = new SpriteSheet();
					this.sets.put(setName, sheet);
					sheet.init((byte) 0, frameCount, 1);

					for (int frame = 0; frame < frameCount; ++frame)
					{
						sheet.setFrame(frame, data.readShort(), data.readShort(), data.readShort(), data.readShort(), 0, 0, 0, 0);
						++rectSet;
					}
				}
			}

			// An IOException skips close and keeps the sets already stored.
			data.close();
		}
		catch (IOException e)
		{
		}

		Application.reportMemory();
	}

	public final void release()
	{
		banks.removeElement(this);
	}

	// Looks the image up in the already loaded banks first, then loads it from the resources.
	public static Image findImage(String path)
	{
		int bankIndex = 0;

		Image image;
		while (true)
		{
			if (bankIndex >= banks.size())
			{
				image = null;
				break;
			}

			ImageBank bank = (ImageBank) banks.elementAt(bankIndex);
			Enumeration sheets = bank.sets.elements();
			Image cached = null;

			// The labelled break stops at the first loaded slot whose name matches path minus its
			// leading '/'; sets are visited in Hashtable order.
			search:
			while (sheets.hasMoreElements())
			{
				SpriteSheet sheet = (SpriteSheet) sheets.nextElement();
				for (int slot = 0; slot < sheet.names.size(); ++slot)
				{
					String name = (String) sheet.names.elementAt(slot);

					if (sheet.images[slot] != null && path.equals("/" + name))
					{
						cached = sheet.images[slot];
						break search;
					}
				}
			}

			if (cached != null)
			{
				image = cached;
				break;
			}

			++bankIndex;
		}

		if (image != null)
		{
			return image;
		}
		else
		{
			// An image loaded here is returned but not stored by this method.
			Application.collectGarbage();
			Application.reportMemory();

			try
			{
				System.out.println("Loading PNG " + path);
				Image loaded = Image.createImage(path);
				Application.reportMemory();
				return loaded;
			}
			catch (IOException e)
			{
				System.out.println("** Failed loading PNG " + path + " **");
				// Returns null when the PNG cannot be read.
				return null;
			}
		}
	}

	public final SpriteSheet getSet(String name)
	{
		// Returns null for an unknown name.
		return (SpriteSheet) this.sets.get(name);
	}

	public final void resetAll()
	{
		Enumeration sheets = this.sets.elements();

		SpriteSheet sheet;
		while (sheets.hasMoreElements())
		{
			(sheet = (SpriteSheet) sheets.nextElement()).releaseImages();
		}

	}

	public final void closeAll() {
		Enumeration sheets = this.sets.elements();

		SpriteSheet sheet;
		while (sheets.hasMoreElements())
		{
			(sheet = (SpriteSheet) sheets.nextElement()).loadImages();
		}

	}

	static
	{
		banks = new Vector();
	}
}
