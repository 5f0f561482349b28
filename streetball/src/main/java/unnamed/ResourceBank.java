/*
 * Loads a binary sprite index resource into named GlyphSheets and shares their images across every
 * live bank. Each bank adds itself to a static list on construction and leaves it on release.
 * loadImage first searches all registered banks for an image already attached under the same path,
 * and only then decodes the PNG. Frame images load through a one-entry cache, so consecutive
 * frames sharing a PNG reuse one decode. Font indexes also append one character per frame to the
 * static fontText.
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

public final class ResourceBank
{
   public ResourceBank(String iniFileName, boolean preloadImages)
   {
      // fontText is static and cleared by every new bank, so it only holds glyphs from the latest
      // constructed bank.
      fontText = "";
      InputStream is;
      // A missing index leaves the bank empty but still registered.
      if ((is = this.getClass().getResourceAsStream(iniFileName + ".idx")) != null)
      {
         loadIndex(iniFileName, is, preloadImages);
      }
      loadedBanks.addElement(this);
      Application.gc();
   }
   
   // Reads the sprite index: frame rectangles, image names and, for fonts, the glyph characters.
   private void loadIndex(String iniFileName, InputStream is, boolean preload)
   {
      DataInputStream dis = new DataInputStream(is);
      Application.printMemoryStatus();
      // The name must contain a '.' after its first character, or substring throws. For example,
      // "/hud.res" gives the prefix "hud", the index resource "/hud.res.idx" and image names like
      // "hud_07.png".
      String format = iniFileName.substring(1, iniFileName.indexOf("."));
      try
      {
         // Fields must be read in exactly this order; skipping or reordering one misaligns every
         // record after it.
         dis.readShort();
         int j = 0;
         formatFlags = dis.readByte();
         short tw = dis.readShort();
         short n = dis.readShort();
         for (int i = 0; i < n; ++i)
         {
            short frames = dis.readShort();
            String key = dis.readUTF();
            sprites.get(key);
            GlyphSheet spr = new GlyphSheet();
            sprites.put(key, spr);
            spr.init(formatFlags, frames, tw);
            for (int f = 0; f < frames; ++f)
            {
               byte flags = dis.readByte();
               byte frame = dis.readByte();
               short nextFrame = -1;
               String fileName;
               // The byte is an image number padded to two digits: 7 gives "_07", and 12 gives
               // "_12".
               if (frame > 9)
               {
                  fileName = format + "_" + frame + ".png";
               }
               else
               {
                  fileName = format + "_0" + frame + ".png";
               }
               spr.addPath(fileName);
               if (spr.imageIndices != null)
               {
                  spr.imageIndices[f] = (byte)spr.pathIndex(fileName);
               }
               short x = 0;
               short y = 0;
               short w;
               short h;
               // Per-frame flag 4 marks a compact record with byte width and height and three
               // skipped shorts, with x and y left at 0. Otherwise a full short rectangle follows.
               // Flags 1 and 2 add registration and offset pairs.
               if ((flags & 4) != 0)
               {
                  w = dis.readByte();
                  h = dis.readByte();
                  for (int t = 0; t < 3; ++t)
                  {
                     dis.readShort();
                  }
               }
               else
               {
                  x = dis.readShort();
                  y = dis.readShort();
                  w = dis.readShort();
                  h = dis.readShort();
               }
               short regX = 0;
               short offX = 0;
               short regY = 0;
               short offY = 0;
               if ((flags & 1) != 0)
               {
                  regX = dis.readShort();
                  regY = dis.readShort();
               }
               if ((flags & 2) != 0)
               {
                  offX = dis.readShort();
                  offY = dis.readShort();
               }
               // Format flag 1 marks a font: each frame carries a character code, appended to
               // fontText in frame order.
               if ((formatFlags & 0x1) != 0)
               {
                  nextFrame = dis.readShort();
               }
               spr.setFrame(f, x, y, w, h, regX, offX, regY, offY);
               if (preload)
               {
                  loadFrame(spr, f);
               }
               if ((formatFlags & 0x1) != 0)
               {
                  fontText += (char)nextFrame;
               }
            }
         }
         // Format flag 4 adds a second section of sheets that hold plain rectangles with no image
         // names.
         if ((formatFlags & 0x4) != 0)
         {
            short cons = dis.readShort();
            for (int i = 0; i < cons; ++i)
            {
               short frames = dis.readShort();
               String key = dis.readUTF();
               sprites.get(key);
               GlyphSheet spr = new GlyphSheet();
               sprites.put(key, spr);
               spr.init((byte)0, frames, 1);
               for (int f = 0; f < frames; ++f)
               {
                  spr.setFrame(f, dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), 0, 0, 0, 0);
               }
            }
         }
         dis.close();
      }
      catch (IOException ex)
      {
      }
      Application.printMemoryStatus();
   }
   
   public final void release()
   {
      loadedBanks.removeElement(this);
   }
   
   public static Image loadImage(String path)
   {
      Image image;
      if ((image = findImage(path)) != null)
      {
         return image;
      }
      // Frees memory before decoding; returns null if the PNG cannot be read.
      Application.gc();
      Application.printMemoryStatus();
      try
      {
         System.out.println("Loading PNG " + path);
         image = Image.createImage(path);
         Application.printMemoryStatus();
         return image;
      }
      catch (IOException ie)
      {
         System.out.println("** Failed loading PNG " + path + " **");
      }
      return null;
   }
   
   public final GlyphSheet getSprite(String key)
   {
      return (GlyphSheet)this.sprites.get(key);
   }
   
   private static Image loadCachedImage(String imagePath)
   {
      // Only the last path is cached. The old reference is dropped before loading so it can be
      // collected during loadImage's gc. The leading "/" matches how findLoadedImage compares
      // paths.
      if (cachedImage == null || ResourceBank.cachedPath.compareTo(imagePath) != 0)
      {
         cachedImage = null;
         cachedImage = loadImage("/" + imagePath);
         ResourceBank.cachedPath = imagePath;
      }
      return cachedImage;
   }
   
   private static void loadFrame(GlyphSheet sprite, int frame)
   {
      // Sheets without imageIndices use image 0 for every frame, and an image already set is kept.
      byte imageIndex = sprite.imageIndices != null ? sprite.imageIndices[frame] : (byte)0;
      if (sprite.images[imageIndex] == null)
      {
         String path = (String)sprite.paths.elementAt(imageIndex);
         sprite.images[imageIndex] = loadCachedImage(path);
      }
   }
   
   public final void unloadAll()
   {
      Enumeration iter = sprites.elements();
      while (iter.hasMoreElements())
      {
         GlyphSheet sprite = (GlyphSheet)iter.nextElement();
         sprite.release();
      }
   }
   
   public final void reloadAll()
   {
      Enumeration iter = sprites.elements();
      while (iter.hasMoreElements())
      {
         GlyphSheet sprite = (GlyphSheet)iter.nextElement();
         sprite.reload();
      }
   }
   
   private static Image findImage(String path)
   {
      // Banks are searched in registration order, and the first match wins.
      for (int i = 0; i < loadedBanks.size(); ++i)
      {
         Image img;
         if ((img = ((ResourceBank)loadedBanks.elementAt(i)).findLoadedImage(path)) != null)
         {
            return img;
         }
      }
      return null;
   }
   
   private Image findLoadedImage(String path)
   {
      Enumeration e = sprites.elements();
      while (e.hasMoreElements())
      {
         GlyphSheet spr = (GlyphSheet)e.nextElement();
         for (int i = 0; i < spr.paths.size(); ++i)
         {
            String sprPath = (String)spr.paths.elementAt(i);
            if (spr.images[i] != null && path.equals("/" + sprPath))
            {
               return spr.images[i];
            }
         }
      }
      return null;
   }
   
   public static String fontText;
   private Hashtable sprites = new Hashtable();
   public byte formatFlags;
   private static Image cachedImage = null;
   private static String cachedPath;
   private static Vector loadedBanks = new Vector();
}
