/*
 * Loads named FrameSets from a binary ".idx" resource and supplies their PNG images on demand. The
 * constructor parses the index into the sprites table and registers the bank in a static list.
 * findImage searches that list, so a frame image already loaded by any bank is reused. Images come
 * through loadCurrentImage, which caches only the most recently loaded one. When the index flags
 * mark frames as characters, their codes are gathered in frameChars in frame order.
 */
package com.dorbeno.j2me.lib.gfx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteBank
{
	private Hashtable	sprites	= new Hashtable();

	private static Image currentImage = null;
    public static String frameChars;

	public byte flags;


	public SpriteBank(String name, boolean noDraw)
	{
		InputStream   s = null;

          // Reset for each bank, so frameChars holds only the characters of the most recently
          // constructed bank.
          SpriteBank.frameChars = "";
          

		// A missing index leaves the bank empty but still registered.
		if ( (s = getClass().getResourceAsStream(name+".idx")) != null) 
		{loadIndex(name, s, noDraw);
		}
	    SpriteBank.instances.addElement(this);
          
          com.dorbeno.j2me.lib.sys.Application.freeMemory();
	}

	


	/**
	 * The header holds version, flags, res and the total frame count, and frame sets follow until
	 * that count is reached. Flags bit 1 adds a character code to each frame, and bit 4 adds a
	 * second section of rectangle-only sets. On an IOException parsing stops, and the sets read so
	 * far are kept.
	 */
	private void loadIndex(String name, InputStream s, boolean noDraw)
	{
		DataInputStream   d = new DataInputStream(s);

		com.dorbeno.j2me.lib.sys.Application.updateProgress();
          
          // Takes the text between the first character and the first dot, or the end of the name
          // when it has no dot, e.g. "/font.idx" and "/font" both give "font".
          int dotPos = name.indexOf(".");
          String tempStr = name.substring(1, dotPos < 0 ? name.length() : dotPos);
          

          try
          {
              
			short version = d.readShort();
			flags = d.readByte();
			short res = d.readShort();
			short numframes = d.readShort();

			FrameSet   sprite = null;

			// i counts frames over all frame sets
			for (int i = 0; i < numframes;)
			{
				short nf = d.readShort();
				String nm = d.readUTF();
				sprites.get(nm);
				// A repeated name replaces the earlier set.
				sprites.put(nm, sprite = new FrameSet());
				sprite.init(flags, nf, res);

				for (int f = 0; f < nf; f++)
				{
    				String imgname = "";
					short w;
					short h;
					byte ff = d.readByte();
					// The image name is the index base name plus a two-digit number: for
					// "/hero.idx", index 3 gives "hero_03.png" and index 12 gives "hero_12.png".
					int index = d.readByte();
					int charValue = -1;
					if (index > 9)
					{imgname = tempStr+"_"+(index)+".png";
					}
					else
					{imgname = tempStr+"_0"+(index)+".png";
					}
					sprite.addFrameName(imgname);
					// frameIndices maps the frame number to the position of its image name in
					// frameNames.
					if (sprite.frameIndices != null) { sprite.frameIndices[f] = (byte) sprite.indexOf(imgname); }
					int x = 0;
					int y = 0;
					int dx1 = 0;
					int dx2 = 0;
					int dy1 = 0;
					int dy2 = 0;
					// Frame flag 4 stores width and height as single bytes followed by three
					// unused shorts, with no position. Flags 1 and 2 each add an offset pair.
					if ( (ff & 4) != 0)
					{
						w = d.readByte();
						h = d.readByte();
						for (int i2 = 0; i2 < 3; i2++) { short dummy = d.readShort(); }
					}
					else
					{
						x = d.readShort();
						y = d.readShort();
						w = d.readShort();
						h = d.readShort();
					}
					if ( (ff & 1) != 0)
					{
						dx1 = d.readShort();
						dy1 = d.readShort();
					}
					if ( (ff & 2) != 0)
					{
						dx2 = d.readShort();
						dy2 = d.readShort();
					}

					if ( (flags & 1) != 0)
					{
						charValue = d.readShort();
					}

					sprite.setFrame(f, x, y, w, h, dx1, dx2, dy1, dy2);

					// With noDraw true, each frame's image is loaded while the index is read.
					if (noDraw) 
					{loadFrameImage(sprite, f);
					}

					if ( (flags & 1) != 0)
					{
						SpriteBank.frameChars = SpriteBank.frameChars + (char) charValue;
					}
					i++;
				}
			}

			if ( (flags & 4) != 0)
			{
				short num_bullets = d.readShort();
				// i counts frames over all frame sets
				for (int i = 0; i < num_bullets;)
				{
					short nf = d.readShort();
					String nm = d.readUTF();

					sprites.get(nm);
					sprite = null;
					sprite = new FrameSet();
					sprites.put(nm, sprite);
					sprite.init((byte) 0, nf, 1);

					for (int f = 0; f < nf; f++)
					{
						int x = d.readShort();
						int y = d.readShort();
						int w = d.readShort();
						int h = d.readShort();
						sprite.setFrame(f, x, y, w, h, 0, 0, 0, 0);
						i++;
					}
				}
			}
			d.close();
                         
          }
          catch(IOException e)
          {
          }
         
        com.dorbeno.j2me.lib.sys.Application.updateProgress();
	}

	/**
	 * An image already held by any bank's frames is returned before a new one is loaded; any
	 * exception from createImage yields null.
	 */
	public static final Image loadImage(String name)
	{
	   	Image returnImg = null;	
	    if ((returnImg=SpriteBank.findImage(name))!=null)
		{
			return returnImg;
		}
          
          com.dorbeno.j2me.lib.sys.Application.freeMemory();
                      com.dorbeno.j2me.lib.sys.Application.updateProgress();
		try
		{
			Image img = Image.createImage(name);
                          com.dorbeno.j2me.lib.sys.Application.updateProgress();
			return img;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	public final FrameSet getSprite(String name)
	{
		return (FrameSet)sprites.get(name);
	}

	/**
	 * Keeps one cached image keyed by name and reloads only when the name changes. The name gets a
	 * leading slash, which findLoadedImage also expects. A failed load leaves the cache null, so
	 * the next call tries again.
	 */
	public static final Image loadCurrentImage(String name)
	{
		if (SpriteBank.currentImage == null || SpriteBank.lastImageName.compareTo(name)!=0)
		{
 	      currentImage = null;
	      currentImage = SpriteBank.loadImage("/"+name); 
		  if (name.startsWith("deer")) { new StringBuffer().append("loaded ").append(name); }
          SpriteBank.lastImageName = name;
		}
		return SpriteBank.currentImage;
	}
      
	/**
	 * Frames without frameIndices use slot 0; slots that already hold an image are left unchanged.
	 */
	public static final void loadFrameImage(FrameSet sprite, int f)
	{
		byte frameNo = sprite.frameIndices != null ? sprite.frameIndices[f] : 0;
        if (sprite.frames[frameNo]==null)
        {
           String name = (String) sprite.frameNames.elementAt(frameNo);
           sprite.frames[frameNo] = SpriteBank.loadCurrentImage(name);
        }
	}
      
	public final void unloadAll()
	{
   		for (Enumeration k = sprites.elements() ; k.hasMoreElements() ;) 
		{
			FrameSet    sprite = (FrameSet) k.nextElement();
			sprite.unload();
		}
	}

	public final void reloadAll()
	{
   		for (Enumeration k = sprites.elements() ; k.hasMoreElements() ;) 
		{
			FrameSet    sprite = (FrameSet) k.nextElement();
			sprite.reload();
		}
	}
    private static String lastImageName;
	private static Vector instances = new Vector();
	/**
	 * Returns the first match in bank construction order, or null.
	 */
	public static final Image findImage(String frameName)
	{
		Image foundImage = null;
		for (int f=0; f<SpriteBank.instances.size(); f++)
		{
			if ((foundImage=((SpriteBank)SpriteBank.instances.elementAt(f)).findLoadedImage(frameName)) != null)
			{
				return foundImage;
                                              
			}
		}
                     
		return null;
	}
      
	public final Image findLoadedImage(String frameName)
	{
		for (Enumeration k = sprites.elements() ; k.hasMoreElements() ;)
		{
			FrameSet    sprite = (FrameSet) k.nextElement();
			int c = 0;
			for (c=0; c<sprite.frameNames.size(); c++)
			{
				String sname = (String) sprite.frameNames.elementAt(c);
				if (sprite.frames[c]!=null && frameName.equals("/"+sname))
				{
                                          return sprite.frames[c];
				}
			}
		}
           return null;
	}
}
