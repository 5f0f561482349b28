/*
 * Loads sprite groups described by a binary index resource and shares decoded PNG images among
 * them. The constructor reads path plus .idx, builds one Sprite per group keyed by its string, and
 * registers the cache in a static list, so findImage can search every registered cache before
 * loadImage decodes a file again. Frame images are loaded on demand by ensureLoaded through a
 * one-entry cache of the last loaded path. charMap is static and each new cache resets it, so it
 * holds the bitmap-font characters of the most recently built cache.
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

public final class ImageCache
{
    /**
     * Maps each group key read from the index to its Sprite.
     */
    private Hashtable entries;
	private static Image lastImage = null;
	private static String lastPath;

	private static Vector instances = new Vector();
	/**
	 * One character per bitmap-font frame, in file order, so a character's position matches the
	 * order in which its frame was read.
	 */
	public static String charMap;
	public byte formatFlags;

    public ImageCache(String path, boolean preload)
    {
        entries = new Hashtable();
        charMap = "";
        InputStream is;
        // A missing index resource leaves the cache empty but still registered.
        if ((is = this.getClass().getResourceAsStream(new StringBuffer().append(path).append(".idx").toString())) != null)
            loadIndex(path, is, preload);
        instances.addElement(this);
		Application.collectGarbage();
    }

	private void loadIndex(String path, InputStream stream, boolean preload)
	{
		DataInputStream dataInputStream;
		dataInputStream = new DataInputStream(stream);
		Application.printMemory();
        // Drops the first character and everything from the first dot, so /abc.png yields abc as
        // the base for frame image names.
        path = path.substring(1, path.indexOf("."));
		// File format:
		// 2 bytes granularity multiplier
		// 1 byte version / type
		// 2 bytes bitmap width
		// 2 bytes number of sprite groups
		// repeat over groups:		
		//     2 bytes number of frames within a group
		//     utf string key
		//     repeat over frames:
		//         2 bytes key (character code)
		//         2 bytes image ID
		//         2 bytes x
		//         2 bytes y
		//         2 bytes width
		//         2 bytes height
		//         2 bytes offset x
		//         2 bytes offset y
		//         2 bytes offset w
		//         2 bytes offset h

		try
		{
			dataInputStream.readShort(); // granularity
			formatFlags = dataInputStream.readByte(); //version / type;

			short frameWidth = dataInputStream.readShort();

			short kb, keyCode, imgID, x, y, w, h, ox, oy, ow, oh;
			kb = dataInputStream.readShort();
			for (int i = 0; i < kb; ++i)
			{
				short frameCount = dataInputStream.readShort();
				String hotkey = dataInputStream.readUTF();

				// A repeated key replaces the earlier group in entries.
				Sprite grp = (Sprite)(this.entries.get(hotkey));
				grp = null;
				grp = new Sprite();
                this.entries.put(hotkey, grp);
                grp.init(formatFlags, frameCount, frameWidth);
				
				for(int j = 0; j < frameCount; ++j)
				{
					keyCode = dataInputStream.readShort();
					String imgName;
					imgID = dataInputStream.readShort();
					// IDs below 10 are zero-padded, so ID 3 becomes base_03.png and ID 12 becomes
					// base_12.png.
					if (imgID > 9)
						imgName = new StringBuffer().append(path).append("_").append(imgID).append(".png").toString();
					else
						imgName = new StringBuffer().append(path).append("_0").append(imgID).append(".png").toString();
                    
                    grp.addPath(imgName);
                    // When the Sprite keeps per-frame indexes, each frame records which of the
                    // distinct paths it uses.
                    if (grp.frameIndexes != null)
						grp.frameIndexes[j] = (byte)grp.pathIndex(imgName);
					
					x = dataInputStream.readShort();
					y = dataInputStream.readShort();
					w = dataInputStream.readShort();
					h = dataInputStream.readShort();
					ox = oy = ow = oh = 0;
					
					// The offset fields are read only when bit value 2 of formatFlags is set;
					// otherwise they stay zero.
					if ((formatFlags & 2) != 0) // animation version
					{
						ox = dataInputStream.readShort();
						oy = dataInputStream.readShort();
						ow = dataInputStream.readShort();
						oh = dataInputStream.readShort();
					}
					
					grp.setFrame(j, x, y, w, h, ox, oy, ow, oh);
					// preload images
					if (preload)
						ensureLoaded(grp, j);
					
					// set charmap
					if ((formatFlags & 1) != 0) // bitmap font
						charMap = new StringBuffer().append(charMap).append((char)keyCode).toString();
				}
			}
			// An IOException anywhere above is swallowed, leaving in place the groups and frames
			// already read.
			dataInputStream.close();
		}
		catch (java.io.IOException e)
		{
		}
		Application.printMemory();
	}
	
	public final void release()
	{
		// After this call findImage no longer searches this cache's groups.
		instances.removeElement(this);
	}
	
	public static final Image loadImage(String path)
	{
        Image image;
        // An image already loaded by any registered cache is reused instead of being decoded
        // again.
        if ((image = findImage(path)) != null)
            return image;
		Application.collectGarbage();
		Application.printMemory();
		try
        {
            System.out.println(new StringBuffer().append("Loading PNG ").append(path).toString());
            // Returns null when decoding fails.
            return (image = Image.createImage(path));
        }
        catch (IOException exception)
        {
            System.out.println(new StringBuffer().append("** Failed loading PNG ").append(path).append(" **").toString());
            return null;
        }
	}

    public final Sprite getGroup(String name)
    {
        return (Sprite)(this.entries.get(name));
    }

	public static final Image loadCachedImage(String path)
	{
        // Only the last requested path is kept. A different path replaces it, and lastImage is
        // cleared first so the old image is no longer referenced while the new one loads. After a
        // failed load lastImage is null, so the next call retries.
        if (lastImage == null || lastPath.compareTo(path) != 0)
        {
			lastImage = null;
            lastImage = loadImage(new StringBuffer().append("/").append(path).toString());
            lastPath = path;
        }
        return lastImage;
	}
	
    public static final void ensureLoaded(Sprite group, int i)
    {
        int imgIndex = 0;
        // Without frameIndexes, every frame uses image 0.
        if (group.frameIndexes != null)
            imgIndex = group.frameIndexes[i];
        
        // Loads only on first use of an image index; later calls for frames that share it do
        // nothing.
        if (group.images[imgIndex] == null)
        {
            String path = (String)group.paths.elementAt(imgIndex);
			group.images[imgIndex] = loadCachedImage(path);
        }
    }
	
	public final void releaseAll()
	{
		Enumeration k = entries.elements();
		Sprite grp;
		while (k.hasMoreElements())
		{
			grp = (Sprite)k.nextElement();
			grp.release();
		}
	}

	public final void unloadAll()
	{
		Enumeration k = entries.elements();
		Sprite grp;
		while (k.hasMoreElements())
		{
			grp = (Sprite)k.nextElement();
			grp.unload();
		}
	}
	
	public static final Image findImage(String strID)
	{
		Image image;
		for (int i = 0; i < instances.size(); i++)
			if ((image = ((ImageCache)instances.elementAt(i)).findImageInGroups(strID)) != null)
				return image;
		
		return null;
	}
	
	public final Image findImageInGroups(String strID)
	{
		Enumeration k = entries.elements();
		Sprite grp;
		String id;

		while (k.hasMoreElements())
		{
			grp = (Sprite)k.nextElement();
			for (int i = 0; i < grp.paths.size(); i++)
			{
				id = (String)grp.paths.elementAt(i);

				// Only images that are already loaded can match. Paths are stored without the
				// leading slash, hence the prefix in the comparison.
				if (grp.images[i] != null)
				{
					if (strID.equals("/" + id))
					{
						System.out.println("found image " + strID + " in cache. matched:" + id);
						return grp.images[i];
					}
				}
			}
		}
		
		return null;
	}
}
