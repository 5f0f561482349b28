/*
 * Loads a text index of sprite rectangles into named groups and can also load the PNG files those
 * rectangles point at. The constructor reads the index resource and splits it into lines. It makes
 * one ImageGroup per group name, fills each group's rectangles and frame-to-image indices, and,
 * when asked, loads each image once. Every constructed set is kept in a static list, so loadImage
 * can return an image already held by any set instead of reading it again. Images whose paths
 * contain certain player words are read as raw PNG bytes; their PLTE chunk is handed to
 * CricketGameScreen.transformPalette and the chunk's CRC-32 is rewritten before decoding.
 */
package app.render;

import com.dorbeno.j2me.game.CricketGameScreen;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageSet
{
   /**
    * Maps each group name to its ImageGroup; only the constructor fills it.
    */
   private Hashtable groups = new Hashtable();
   /**
    * Last image loaded by a constructor, paired with cachedName, so consecutive index lines naming
    * the same file share one load; it is cleared when each constructor finishes.
    */
   private static Image cachedImage = null;
   private static String cachedName;
   /**
    * Every ImageSet built so far that found its index resource; loadImage scans all of them for an
    * already-loaded image, and nothing here removes entries.
    */
   private static Vector instances = new Vector();
   private String[] lines = null;
   private static int[] crcTable = new int[256];
   /**
    * Static and shared by all sets: each constructor resets it, to "" when keepMap is true and to
    * null otherwise, then appends one char per index line when it is not null.
    */
   public static String mapCodes;
   // CRC-32 lookup table, used to re-checksum patched PNG chunks
   static
   {
      // Builds the standard reflected CRC-32 table with polynomial 0xedb88320, the CRC that PNG
      // chunks use; entry 0 stays 0 because no bit is ever set.
      for(int i = 0; i < 256; i++)
      {
         int c = i;
         for(int k = 8; --k >= 0; )
         {
               if ((c & 1) != 0)
                  c = 0xedb88320 ^ (c >>> 1);
               else
                  c = c >>> 1;
         }
         crcTable[i] = c;
      }
   }
    
   /**
    * name is the index resource, flagIn loads each line's image while parsing, and keepMap turns
    * on map-code collection.
    */
   public ImageSet(String name, boolean flagIn, boolean keepMap)
   {
      if (keepMap == true)
      {
         mapCodes   = "";
      }
      else
      {
         mapCodes   = null;
      }
      int lineCnt    = 0;
      int tagLineIdx = 0;
      InputStream is;
      is = getClass().getResourceAsStream(name);
      // A missing resource returns before beginLoading, which leaves the set empty and outside
      // instances.
      if (is == null) return;
      InputStreamReader isr = new InputStreamReader(is);
      
      int   i = 0;
      char[] c    = null;
      int   size  = 0;

      Application.beginLoading();
      
      // An IOException is ignored, so whatever chars arrived before it are still parsed.
      try
      {
         c      = new char[16384];
         // At most 16384 chars are read, so a longer file is cut short.
         int n;
         while (size < 16384 && (n = isr.read(c, size, 16384 - size)) > 0)
            size += n;
         is.close();
      }
      catch (IOException ioe) {}

      /* Locate the start of each line in the array and tally count */
      int   start = 0;
      
      int   ix = 0;
      // Only text ended by '\n' becomes a line, so chars after the last newline are dropped;
      // "a\nb\n" gives two lines.
      for(i = 0; i < size; i++)
         if (c[i] == '\n') lineCnt++;
      lines = new String[lineCnt];
      for(i = 0; i < size; i++)
      {
         if (c[i] == '\n')
         {
            lines[ix] = new String(c, start, i - start);
            ix++;
            start = i + 1;
         }
      }
      
      Vector names = new Vector();
      // The first pass registers each line's frame name with its group and counts lines per group,
      // so the arrays below can be sized exactly.
      for(i = 0; i < lineCnt; i++)
      {
         String temp = extractGroupName(lines[i]);
         ImageGroup ig = (ImageGroup)groups.get(temp);
         if (ig == null)
         {
            ig = new ImageGroup();
            ig.count = 0;
            ig.cursor = 0;
            groups.put(temp, ig);
            names.addElement(new String(temp));
         }
         ig.addName(extractFrameName(lines[i]));
         ig.count++;         
      }
      
      for(i = 0; i < names.size(); i++)
      {
         String temp = (String)(names.elementAt(i));
         ImageGroup ig = (ImageGroup)groups.get(temp);
         // Four shorts per line of the group, one for each rectangle value.
         ig.data = new short[ig.count*4];
         // A group whose names list has a single entry gets no indices, and its lookups use index
         // 0.
         if (ig.names.size() > 1)
            ig.indices = new byte[ig.count];
         ig.images = new Image[ig.names.size()];
      }
      
      // The set is registered before images load, so loadImage calls below can already find images
      // stored in this set's groups.
      instances.addElement(this);
      
      // The second pass runs in the same line order; cursor counts the lines already seen in each
      // group, so each line fills its own slot.
      for(i = 0; i < lineCnt; i++)
      {
         // line format: <image>/<group>_<code>:<x>,<y>,<w>,<h>
         int   usPos    = 0;
         int   colonPos = 0;
         int   comma1   = 0;
         int   comma2   = 0;
         int   comma3   = 0;
         int   rectX    = 0;
         int   rectY    = 0;
         int   rectW    = 0;
         int   rectH    = 0;
         
         String gName   = extractGroupName(lines[i]);
         String fName   = extractFrameName(lines[i]);
         // usPos is the '_' after the first '/', the same one extractGroupName stops at, so the
         // map code starts right after the group name.
         usPos          = lines[i].indexOf('_', lines[i].indexOf('/')); 
         colonPos       = lines[i].indexOf(':');
         comma1         = lines[i].indexOf(',', colonPos+1);
         comma2         = lines[i].indexOf(',', comma1+1);
         comma3         = lines[i].indexOf(',', comma2+1);
         int   len      = lines[i].length();
         // A non-numeric field throws NumberFormatException, and that exception leaves the
         // constructor.
         rectX          = Integer.parseInt(lines[i].substring(colonPos+1,  comma1));
         rectY          = Integer.parseInt(lines[i].substring(comma1+1,    comma2));
         rectW          = Integer.parseInt(lines[i].substring(comma2+1,    comma3));
         rectH          = Integer.parseInt(lines[i].substring(comma3+1,   len));
         
         ImageGroup ig = (ImageGroup)groups.get(gName);
         if (ig.indices != null)
            ig.indices[ig.cursor]   = (byte)ig.indexOfName(fName);
         
         ig.setRect(ig.cursor, rectX, rectY, rectW, rectH);
         
         if (flagIn == true)
         {
            int            position = ig.cursor;
            ImageGroup     set      = ig;
            
            byte           index    = 0;
            if (set.indices != null)
               index = set.indices[position];
            
            // Only the first line that needs an image slot triggers a load; later lines pointing
            // at the same slot keep what is there.
            if (set.images[index] == null)
            {
               String fileName = (String)set.names.elementAt(index);
               Image[] images = set.images;
               
               String inName   = fileName;
               // Reuses the last file loaded when the name matches; otherwise loadImage checks
               // every registered set before reading the resource. A failed load stores null, so a
               // later line may try again.
               if (cachedImage == null || cachedName.compareTo(inName) != 0)
               {
                  cachedImage = null;
                  cachedImage = ImageSet.loadImage("/" + inName);
                  cachedName = inName;
               }
               
               images[index] = cachedImage;
            }
         }
         
         
         if (mapCodes != null)
         {
            // The first three chars after '_' are read as a decimal code; for
            // "p.png/run_065:1,2,3,4" that is "065", so char 65 is appended. Fewer than three
            // chars there throws.
            String   str1 = lines[i].substring(usPos+1, colonPos);
            int      val1 = Integer.parseInt(str1.substring(0,3));
            mapCodes          += ((char)val1);
         }
            
         
         ig.cursor++;
         // Lines are dropped as they are consumed and the cache is cleared at the end, so only the
         // groups' data and images stay in memory.
         lines[i] = null;
      }
      lines = null;
      cachedImage = null;
  
      Application.endLoading();
   }

   
   /**
    * Returns the image for a resource path that starts with '/', or null if it cannot be built. It
    * first compares "/" + name against every loaded slot of every registered set, and only then
    * reads the file.
    */
   public static Image loadImage(String lFileName)
   {     
      for (int i = 0; i < instances.size(); i++)
      {
         ImageSet lImageSet = (ImageSet)instances.elementAt(i);
         for (Enumeration e = lImageSet.groups.elements() ; e.hasMoreElements() ;)
         {
            ImageGroup tLImageGroup = (ImageGroup)e.nextElement();
            for (int j = 0; j < tLImageGroup.names.size(); j++)
            {
               String name = (String)tLImageGroup.names.elementAt(j);
               if (tLImageGroup.images[j] != null && lFileName.equals("/"+name))
               {
                  System.out.println("found image " + lFileName + " in cache. matched:"+name);
                  return tLImageGroup.images[j];
               }
            }
         }            
      }

      Application.endLoading();
      Application.beginLoading();

      try 
      {
         System.out.println("Loading PNG " + lFileName);
         boolean special = false;
         // This is a substring match anywhere in the path, so any path containing one of these
         // words takes the palette route.
         if (lFileName.indexOf("batter") != -1 || lFileName.indexOf("bowler")!= -1 || lFileName.indexOf("fielder")!= -1 || lFileName.indexOf("keeper")!= -1)
            special = true;
         Image lImage;
         if (special)
         {
            System.out.println("LoadImage() Application.instance.getClass() " + Application.instance.getClass());            
            ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();
            InputStream lInputStream = Application.instance.getClass().getResourceAsStream(lFileName);
            System.out.println("Loading PNG " + lFileName);
            int byte_read;
            // The bytes are read into memory because the palette must be edited before decoding; a
            // missing resource makes read throw, and the method then returns null.
            while ((byte_read = lInputStream.read()) != -1)
                lOutputStream.write(byte_read);
            
            lInputStream.close();
            
            byte[] lImageData = lOutputStream.toByteArray();
            
            // OK Find Palette offset
            int tOffset = 0;
            int tPos = 0;
            // Finds the first "PLTE" chunk type. In a PNG chunk the 4-byte big-endian length sits
            // just before the type, the data just after it, and a 4-byte CRC after the data.
            for(int i = 0; i < lImageData.length - 4; i++)
            {
               if (lImageData[i] == 'P' && lImageData[i+1] == 'L' && lImageData[i+2] == 'T' && lImageData[i+3] == 'E')
               {
                  tPos = i;
                  
                  System.out.println("PALETTE offset "+tPos);
                  
                  break;
               }
            }
            
            // If no PLTE is found, tPos stays 0 and the length index becomes -4; the resulting
            // exception makes the method return null.
            tOffset = tPos-4;
            // read 4 byte length;
            int tLength = ((lImageData[tOffset + 0] & 0xff) << 24) 
            |  ((lImageData[tOffset + 1] & 0xff) << 16) 
            |  ((lImageData[tOffset + 2] & 0xff) << 8)  
            |   (lImageData[tOffset + 3] & 0xff) << 0;
            
            // Patch Image palette
            CricketGameScreen.transformPalette(lFileName, lImageData, tPos+4, tLength);
            
            // Update Crc
            int tCrc = calcCrc(lImageData, tPos, tLength+4);
            // copy new crc
            int tEnd = tPos+4+tLength;
            // The CRC covers the 4 type bytes plus the data starting at tPos and is stored
            // big-endian right after the data, so the decoder accepts the edited chunk; a 48-byte
            // palette gets a CRC over 52 bytes, written at tPos+52.
            lImageData[tEnd]   = (byte)(tCrc>>>24); 
            lImageData[tEnd+1] = (byte)(tCrc>>>16); 
            lImageData[tEnd+2] = (byte)(tCrc>>>8); 
            lImageData[tEnd+3] = (byte)(tCrc); 
            
            System.out.println("LoadImage() offet = "+tEnd);
            System.out.println("crc_table[0] = "+crcTable[0]);
      
            System.out.println("creating image... lImageData " + lImageData);
            System.out.println("creating image lImageData.length " + lImageData.length);
            lImage = Image.createImage(lImageData, 0, lImageData.length);
            System.out.println("created Image..." + lImage);
            
                  
            return lImage;
            
         }
         else
         {      
            // Other files are decoded straight from the resource path.
            lImage = Image.createImage(lFileName);
            return lImage;
         }
      } 
      catch (Exception ex) 
      {
         System.out.println("Imageset.loadImage("+lFileName+") Failed (too big/missing?)! "+ex.toString());
         System.out.println("** Failed loading PNG " + lFileName + " **");
         return null;
      }
   }
   
   /**
    * Standard CRC-32: start with all bits set, fold each byte through the table, and invert at the
    * end. aOffset and aDataLength change only locally.
    */
   private static int calcCrc(byte[] aData, int aOffset, int aDataLength)
   {
         int c = -1;
         while (--aDataLength >= 0)
            c = crcTable[(c ^ (int)aData[aOffset++]) & 0xff] ^ (c >>> 8);
         
         System.out.println("calcCrc offet = "+aOffset);

         return c ^ -1;
    }
 
    /**
     * Returns null for a group name that is not in the index.
     */
    public final ImageGroup getGroup(String groupName)
    {
       return (ImageGroup)groups.get(groupName);
    }

   /**
    * Returns the text between the first '/' and the next '_'. With no '/', the search starts at
    * the beginning; with no '_' after it, the exception is printed and null is returned.
    */
   private static String extractGroupName(String imageName)
   {
      String result = null;
      try
      {
         int slash   = imageName.indexOf('/');
         int underscore = imageName.indexOf('_', slash);
         result   = new String(imageName.substring(slash+1, underscore));
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      
      return result;
   }
    
    /**
     * Returns the text before the first '/', which is the image file name; a line with no '/'
     * throws StringIndexOutOfBoundsException to the caller.
     */
    private static String extractFrameName(String imageName)
    {
       int colon = imageName.indexOf('/',0);
       
       return new String(imageName.substring(0, colon));      
    }
    
    /**
     * Calls unload on every group in Hashtable enumeration order; restoreAll is its counterpart
     * and calls restore.
     */
    public final void unloadAll()
    {
       Enumeration en = groups.elements();
       while (en.hasMoreElements())
       {
          ImageGroup temp = (ImageGroup)en.nextElement();
          temp.unload();
       } 
    }

    public final void restoreAll()
    {
       Enumeration en = groups.elements();
       while (en.hasMoreElements())
       {
          ImageGroup temp = (ImageGroup)en.nextElement();
          temp.restore();
       } 
    }
}
