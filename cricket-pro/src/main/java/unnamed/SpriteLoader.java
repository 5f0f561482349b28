/*
 * Builds named FrameSet groups of sprite regions from a text listing and loads the PNG images
 * those frames use. The constructor reads the resource into lines, makes one pass to create groups
 * and count frames, and allocates each group's arrays. It then registers itself in the static
 * instances list and parses every line into a region. loadImage, getCachedImage and findImage
 * share static state: a one-entry image cache and the registered loaders, whose already loaded
 * images are reused before any resource is read again.
 */
package unnamed;

import com.dorbeno.j2me.game.GameState;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteLoader {
    private Hashtable groups;
    
    private static Image lastImage = null;
    private static String lastName;
    
    private static Vector instances = new Vector();
    
    private String[] lines = null;

    public static int[] crcTable = new int[256];
    
    static {
        // Builds the CRC-32 table for the reflected polynomial 0xedb88320, the checksum PNG chunks
        // carry.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 8; --k >= 0;) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }
    
    public static String charMap;
    
	public SpriteLoader(String source, boolean usePalette, boolean parse, boolean buildCharMap) {
		// charMap is static, so each new loader replaces the previous one's.
		if(buildCharMap)
			charMap = "";
		else
			charMap = null;
        
        groups = new Hashtable();
        
        InputStream is = getClass().getResourceAsStream(source);
		// A missing resource leaves groups empty and the loader out of instances.
		if(is == null) return;
        InputStreamReader isr = new InputStreamReader(is);
        char[] tmpBuff = null;
        int lineCount = 0, available = 0, charsRead = 0, basePointer = 0, linePointer = 0;
        
        Application.logMemory();
        
        try {
			// Reads the whole resource into a buffer first sized by available(); a zero result leaves the
			// loader empty.
			if( (available = is.available()) == 0)
				return;
            
            tmpBuff = new char[available];
            int n;
            while ((n = isr.read(tmpBuff, charsRead, tmpBuff.length - charsRead)) != -1) {
                charsRead += n;
                // A full buffer doubles, so text longer than available() is still kept whole: 100
                // characters read into 64 slots grows the buffer to 128.
                if (charsRead == tmpBuff.length) {
                    char[] grown = new char[tmpBuff.length * 2];
                    System.arraycopy(tmpBuff, 0, grown, 0, charsRead);
                    tmpBuff = grown;
                }
            }
            is.close();
        }
        catch(IOException e) {}
        finally {
            try {
                is.close();
            } catch (IOException e) {}
        }
        
        
        // Only '\n' ends a line; text after the last one is not stored.
        for(int i = 0; i < charsRead; i++) {
            if(tmpBuff[i] == '\n') lineCount++;
        }
        lines = new String[lineCount];
        for(int i = 0; i < charsRead; i++) {
            if(tmpBuff[i] == '\n') {
                lines[linePointer] = new String(tmpBuff, basePointer, i - basePointer);
                linePointer++;
                basePointer = i + 1;
            }
        }
        
        Vector groupNames = new Vector();
		// The text between '/' and the next '_' keys the group, and the text before '/' joins its
		// names: 'pitch.png/ball_01:0,0,8,8' goes to group 'ball' with name 'pitch.png'. index is
		// zeroed so parseEntry can use it as the write cursor.
		for(int i = 0; i < lineCount; i++) {
            String groupName = extractName(lines[i]);
            FrameSet group;
            if( (group = (FrameSet)groups.get(groupName)) == null) {
				group = new FrameSet();
				group.frameCount = group.index = 0;
                groups.put(groupName, group);
                groupNames.addElement(new String(groupName));
            }
            group.addName(extractGroupName(lines[i]));

            group.frameCount++;
        }
        for(int i = 0; i < groupNames.size(); i++) {
            String groupName = (String)groupNames.elementAt(i);
            FrameSet group = (FrameSet)groups.get(groupName);
            // Four shorts per frame; frameMap exists only when there is more than one name,
            // otherwise every frame uses image slot 0.
            group.regions = new short[group.frameCount * 4];
			if(group.names.size() > 1) {
				group.frameMap = new byte[group.frameCount];
			}
			group.images = new Image[group.names.size()];
        }
        
        // Registered before parsing so images loaded for earlier lines are found by findImage
        // instead of read again.
        instances.addElement(this);
        
		for(int i = 0; i < lineCount; i++) {
            parseEntry(lines[i], parse);
            lines[i] = null;
            
        }
        lines = null;
        lastImage = null;
        
        Application.collectGarbage();
	}

	public static final Image loadImage(String name) {
        Image i;
        if( (i = findImage(name)) != null) return i;
        Application.collectGarbage();
        Application.logMemory();
        
        try {
            boolean editMode = false;
            
            // Only paths containing one of these words have their palette patched; others load
            // straight from the path.
            if( name.indexOf("batter") != -1 || name.indexOf("bowler") != -1 || name.indexOf("fielder") != -1 || name.indexOf("keeper") != -1)
                editMode = true;

            if(editMode) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                InputStream gis = Application.instance.getClass().getResourceAsStream(name);
                
                int n = 0;
                while ( (n = gis.read())!=-1 ) {
                    o.write(n);
                }

                gis.close();
                byte[] buff = o.toByteArray();

                // locate the PLTE chunk type
                int pos = 0;
                // Takes the first 'PLTE'; with none, pos stays 0, the length read below indexes
                // before the array and the handler returns null.
                for(int scan = 0; scan < buff.length - 4; scan++) {
                    if(buff[scan + 0] == 'P' && buff[scan + 1] == 'L' && buff[scan + 2] == 'T' && buff[scan + 3] == 'E') {
                        pos = scan;
                        break;
                    }
                }

                // Moves pos from the chunk type to the palette data. In a typical PNG the type
                // sits at 37, after the 8-byte signature, the 25-byte IHDR chunk and the 4 length
                // bytes, so the length comes from 33..36 and the data starts at 41.
                pos += 4;
                int paletteSize = 0;
                // the chunk length precedes the chunk type
                int p = pos - 8;
                paletteSize += (buff[p + 0] & 0xff) << 24;
                paletteSize += (buff[p + 1] & 0xff) << 16;
                paletteSize += (buff[p + 2] & 0xff) << 8;
                paletteSize += (buff[p + 3] & 0xff) << 0;
                GameState.applyPalette(name, buff, pos, paletteSize);
                
                // The chunk CRC covers type and data and follows the data: with a 48-byte palette
                // at 41 it is computed over bytes 37..88 and written to 89..92.
                writeInt(buff, pos + paletteSize, crc32(buff, pos - 4, paletteSize + 4));

                return Image.createImage(buff, 0, buff.length);
            }
            else {
                return Image.createImage(name);
            }
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Preset to all ones with a final inversion; & 0xff keeps the low byte, so sign extension of
     * negative bytes does not matter.
     */
    public static final int crc32(byte[] bytes, int offset, int count) {
        int crc = 0xffffffff; // initial register value

        for (int n = offset; --count >= 0;)
	{
            crc = crcTable[(crc ^ bytes[n++]) & 0xff] ^ (crc >>> 8);
        }
        return ~crc & 0xffffffff;
    }
    
    public static final void writeInt(byte[] bytes, int pos, int i) {
        bytes[pos + 0] = (byte)((i >>> 0x18) & 0xff);
        bytes[pos + 1] = (byte)((i >>> 0x10) & 0xff);
        bytes[pos + 2] = (byte)((i >>> 0x8) & 0xff);
        bytes[pos + 3] = (byte)((i) & 0xff);
	}
    
    public final FrameSet getGroup(String name) {
        return ((FrameSet)groups.get(name));
    }
	
	/**
	 * If no '_' follows the '/', the exception is printed and null returned.
	 */
	private String extractName(String line) {
		int underPos;
        String s = null;
        try {
            int slashPos = line.indexOf('/', 0);
            underPos = line.indexOf('_', slashPos);
			s = new String(line.substring(slashPos + 1, underPos));
        }
		catch(Exception e) {
			e.printStackTrace();
        }
        return s;
	}
	
	private String extractGroupName(String line) {
        int slashPos = line.indexOf('/', 0);
        return new String(line.substring(0, slashPos));
	}
	
	private void parseEntry(String line, boolean usePalette) {
        int colonPos, underPos, commaPos1, commaPos2, commaPos3, lineLength, x, y, width, height;
		String s = extractName(line), ss = extractGroupName(line);
        
        // colonPos holds the '_' after the '/', and underPos the ':' before the comma-separated x,
        // y, width and height.
        colonPos = line.indexOf('_', line.indexOf('/'));
		underPos = line.indexOf(':');
		commaPos1 = line.indexOf(',', underPos + 1);
		commaPos2 = line.indexOf(',', commaPos1 + 1);
		commaPos3 = line.indexOf(',', commaPos2 + 1);
		lineLength = line.length();
        
		x = Integer.parseInt(line.substring(underPos + 1, commaPos1));
		y = Integer.parseInt(line.substring(commaPos1 + 1, commaPos2));
		width = Integer.parseInt(line.substring(commaPos2 + 1, commaPos3));
        height = Integer.parseInt(line.substring(commaPos3 + 1, lineLength));
        
        FrameSet group = (FrameSet)groups.get(s);
		if(group.frameMap != null) {
			group.frameMap[group.index] = (byte)group.indexOfName(ss);
        }
        
        group.setRegion(group.index, x, y, width, height);
        
        // usePalette carries the constructor's parse flag; when set, the frame's image loads
        // during construction.
        if(usePalette) ensureFrame(group, group.index);
        
        if(charMap != null) {
            int colonPos1 = colonPos;
            colonPos = line.indexOf(':');
            // the first three digits after the underscore give the character code
			int rchar = Integer.parseInt(line.substring(colonPos1 + 1, colonPos).substring(0, 3));
            // One character per line in file order: 'font.png/glyph_065:0,0,8,8' adds the
            // character with code 65.
            charMap = charMap + (char)rchar;
        }
        group.index++;
    }
    
    public static final Image getCachedImage(String name) {
		// The cache is keyed by the name without its '/'. Clearing lastImage first lets the old
		// image be collected during the load; a failed load leaves it null, so the next call
		// retries.
		if(lastImage == null || lastName.compareTo(name) != 0) {
			lastImage = null;
			lastImage = loadImage("/" + name);
			lastName = name;
		}
        return lastImage;
    }
	
	public static final void ensureFrame(FrameSet group, int index) {
		byte frameIndex = 0;
		if(group.frameMap != null) {
			frameIndex = group.frameMap[index];
        }
		// Only an empty slot loads; without a frameMap, slot 0 is used.
		if(group.images[frameIndex] == null) {
			String name = (String)group.names.elementAt(frameIndex);
			group.images[frameIndex] = getCachedImage(name);
        }
    }
	
	public final void startAll() {
        Enumeration e = groups.elements();
        FrameSet f;

         // The update clause runs after the body fetches a group, so an empty table never calls
         // releaseImages on null; stopAll does the same with reloadImages.
         for (f = null; e.hasMoreElements(); f.releaseImages() ) {
            f = (FrameSet)e.nextElement();
        }
	}
	
	public final void stopAll() {
        Enumeration e = groups.elements();
        FrameSet f;

         for (f = null; e.hasMoreElements(); f.reloadImages() ) {
            f = (FrameSet)e.nextElement();
        }
    }
    
    
     public static final Image findImage(String name) {
        for(int i = 0; i < instances.size(); i++) {
            SpriteLoader l = (SpriteLoader)instances.elementAt(i);
            Image p;
            if( (p = l.findLoadedImage(name)) != null) return p;
        }
        return null;
    }
    
    public final Image findLoadedImage(String name) {
        Enumeration e = groups.elements();
        FrameSet f = null;

         while(e.hasMoreElements() ) {
            f = (FrameSet)e.nextElement();
            for(int i = 0; i < f.names.size(); i++) {
                String s = (String)f.names.elementAt(i);
                // Names lack the leading '/', so one is prepended to match loadImage's path; empty
                // slots are skipped.
                if(f.images[i] != null && name.equals("/" + s)) return f.images[i];
            }
        }
        return null;
    }
}
