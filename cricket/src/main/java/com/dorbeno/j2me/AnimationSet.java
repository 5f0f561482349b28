/*
 * Builds named animation sequences from a text resource and loads the image sheets they use. Each
 * line of the resource maps one frame of a sequence to a rectangle on a sheet. The constructor
 * reads and splits the file, then groups lines by sequence name into ImageSequence objects and
 * sizes their arrays. It then parses each line to fill in regions and, if asked, to load or crop
 * images. A one-entry static cache keeps the last sheet loaded while lines are parsed, and each
 * set that finishes building joins a static list, so loadImage can return an image any set already
 * holds before reading the resource again.
 */
package com.dorbeno.j2me;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AnimationSet
{
	/**
	 * One-entry sheet cache for loadCachedImage: the image loaded most recently and its sheet
	 * name, so consecutive lines on the same sheet load it only once.
	 */
	private static Image lastImage = null;
	private static String lastName;
	/**
	 * Each AnimationSet whose constructor ran to the end; findCached searches all of them.
	 */
	private static Vector instances = new Vector();
	
	private String lines[] = null;
	private Hashtable entries = new Hashtable();
	/**
	 * Non-null only when a set is built with useIndices; parseLine then appends one char per line,
	 * in file order. Because it is static, each new set resets it.
	 */
	public static String accumulated;
	private boolean indexed;
	
	public AnimationSet(String setFileName, boolean doLoad, boolean useIndices)
	{
		int bytesRead = 0;
		char rawBytes[] = null;
		int i;
		int fp = 0;
		int lineCount = 0;
		int startAt = 0;
		InputStream inputStream;
		InputStreamReader fileInput;
		ImageSequence sequence;
		int readLength;
		if(useIndices)
			accumulated = "";
		else
			accumulated = null;
		
		indexed = false;
		
		if((inputStream = getClass().getResourceAsStream(setFileName)) == null)
			return;
		
		fileInput = new InputStreamReader(inputStream);
		
		GameApp2.logMemory();
		
		try
		{
			// The file is read to the end of the stream into a buffer first sized by available(); a
			// stream reporting zero leaves the cache empty and unregistered.
			if((readLength = inputStream.available()) == 0)
			{
				System.out.println(" InputStreamReader::available() failure! Imagesets wont load.");
				return;
			}
			rawBytes = new char[readLength];
			int n;
			// Reads until the reader reports no more data; when the buffer fills it doubles, so a
			// stream longer than available() reported is still read whole.
			while((n = fileInput.read(rawBytes, bytesRead, rawBytes.length - bytesRead)) > 0)
			{
				bytesRead += n;
				if(bytesRead == rawBytes.length)
				{
					char grown[] = new char[rawBytes.length * 2];
					System.arraycopy(rawBytes, 0, grown, 0, bytesRead);
					rawBytes = grown;
				}
			}
		}
		catch(IOException e)
		{
		}
		finally
		{
			try
			{
				fileInput.close();
			}
			catch(IOException e)
			{
			}
		}
		
		// Only text ending in a newline counts as a line; characters after the last '\n' are
		// ignored.
		for(i = 0; i < bytesRead; i++)
			if(rawBytes[i] == '\n')
				lineCount++;
		
		lines = new String[lineCount];
		
		for(i = 0; i < bytesRead; i++)
			if(rawBytes[i] == '\n')
			{
				lines[fp] = new String(rawBytes, startAt, i - startAt);
				fp++;
				startAt = i + 1;
			}
		
		Vector setNames = new Vector();
		
		// The first pass groups lines by sequence name: each new name gets an ImageSequence whose
		// names list collects distinct sheets, and count counts its frames. For example, lines for
		// a.png/run_001 and b.png/run_002 give sequence run with count 2 and sheets a.png and
		// b.png.
		for(i = 0; i < lineCount; i++)
		{
			String name = extractName(lines[i]);
			
			if((sequence = (ImageSequence) entries.get(name)) == null)
			{
				sequence = new ImageSequence();
				sequence.count = 0;
				sequence.filled = 0;
				
				sequence.perFrame = indexed;
				
				entries.put(name, sequence);
				
				setNames.addElement(new String(name));
			}
			sequence.addName(extractSetName(lines[i]));
			sequence.count++;
		}
		
		// Arrays can only be sized once every line is counted. frameIndex exists only when a
		// sequence spans more than one sheet, and images has one slot per frame when perFrame is
		// set, otherwise one slot per sheet.
		for(i = 0; i < setNames.size(); i++)
		{
			String sequenceName = (String) setNames.elementAt(i);
			sequence = (ImageSequence) entries.get(sequenceName);
			
			sequence.regions = new Rect[sequence.count];
			
			if(sequence.names.size() > 1)
				sequence.frameIndex = new byte[sequence.count];
			
			sequence.images = new Image[(sequence.perFrame ? sequence.count : sequence.names.size())];
		}
		
		// The second pass fills frames in file order and drops each line once it is parsed, to
		// free memory.
		for(i = 0; i < lineCount; i++)
		{
			parseLine(lines[i], doLoad);
			lines[i] = null;
		}
		
		lines = null;
		// Releases the cached sheet so it can be collected; sequences keep whatever loadFrame
		// stored in them.
		lastImage = null;
		
		GameApp2.collectGarbage();
		
		instances.addElement(this);
	}
	
	/**
	 * Returns an image a registered set already holds when the path matches one of its sheet
	 * names. Otherwise it collects garbage before decoding the resource, and it returns null if
	 * the resource can't be read.
	 */
	public static Image loadImage(String path)
	{
		Image image;
		
		if((image = findCached(path)) != null)
			return image;
		
		GameApp2.collectGarbage();
		GameApp2.logMemory();
		try
		{
			System.out.println("Loading PNG " + path);
			image = Image.createImage(path);
			return image;
		}
		catch(IOException e)
		{
			System.out.println("** Failed loading PNG " + path + " **");
		}
		return null;
	}
	
	public final ImageSequence getSequence(String name)
	{
		return (ImageSequence) entries.get(name);
	}
	
	private static Image cropImage(String sheet, Rect r)
	{
		Image sourceImage;
		Image extracted;
		int width;
		int height;
		
		if((sourceImage = loadCachedImage(sheet)) != null)
		{
			// Clamps the crop to the sheet's right and bottom edges: x 100 and width 40 on a
			// 120-wide sheet give a width of 20.
			width = ((r.x + r.width) < sourceImage.getWidth() ? (r.x + r.width) : sourceImage.getWidth()) - r.x;
			height = ((r.y + r.height) < sourceImage.getHeight() ? (r.y + r.height) : sourceImage.getHeight()) - r.y;
			
			extracted = Image.createImage(sourceImage, r.x, r.y, width, height, 0);
			return extracted;
		}
		else
			return null;
	}
	
	/**
	 * Returns the text between the first '/' and the next '_', so "hero.png/walk_012:..." gives
	 * "walk".
	 */
	private static String extractName(String line)
	{
		int start = line.indexOf('/');
		int end = line.indexOf('_', start);
		return new String(line.substring(start + 1, end));
	}
	
	/**
	 * Returns the text before the first '/', which is the sheet file name.
	 */
	private static String extractSetName(String line)
	{
		int end = line.indexOf('/', 0);
		return new String(line.substring(0, end));
	}
	
	// Line layout: <image file>/<sequence name>_<code>:x,y,w,h
	private void parseLine(String line, boolean doLoad)
	{
		String name = extractName(line);
		String setName = extractSetName(line);
		int mark = line.indexOf('_', line.indexOf('/'));
		
		// p1 to p4 mark the ':' and the three commas, and the last field runs to the end of the
		// line, so "hero.png/walk_012:8,0,16,24" yields x 8, y 0, w 16, h 24.
		int p1 = line.indexOf(':');
		int p2 = line.indexOf(',', p1 + 1);
		int p3 = line.indexOf(',', p2 + 1);
		int p4 = line.indexOf(',', p3 + 1);

		int length = line.length();
		
		int x = Integer.parseInt(line.substring(p1 + 1, p2));
		int y = Integer.parseInt(line.substring(p2 + 1, p3));
		int w = Integer.parseInt(line.substring(p3 + 1, p4));
		int h = Integer.parseInt(line.substring(p4 + 1, length));
		
		ImageSequence sequence;
		
		sequence = (ImageSequence) entries.get(name);
		
		// filled is this sequence's next free frame slot; frameIndex records which of its sheets
		// the frame uses.
		if(sequence.frameIndex != null)
			sequence.frameIndex[sequence.filled] = (byte) sequence.indexOfName(setName);
		
		sequence.regions[sequence.filled] = new Rect(x, y, w, h);
		
		if(doLoad)
			loadFrame(sequence, sequence.filled);
		
		if(accumulated != null)
		{
			int cp;
			
			// The first three characters after '_' are read as a number and appended as that char
			// value, so code 012 appends (char) 12.
			cp = Integer.parseInt((line.substring(mark + 1, p1)).substring(0, 3));
			accumulated = accumulated + (char) cp;
		}
		sequence.filled++;
	}
	
	private static Image loadCachedImage(String file)
	{
		// Short-circuiting keeps lastName from being compared while no image is cached. Clearing
		// lastImage first lets the old sheet be collected during the load, and the leading '/'
		// turns the sheet name into a resource path.
		if(lastImage == null || lastName.compareTo(file) != 0)
		{
			lastImage = null;
			lastImage = loadImage("/" + file);
			lastName = file;
		}
		
		return lastImage;
	}
	
	private static void loadFrame(ImageSequence seq, int i)
	{
		String path;
		byte index;
		
		// A per-frame sequence gets its own cropped image, so the region's origin is reset to 0,0.
		// Otherwise the whole sheet is loaded once per sheet index, and frames draw through their
		// regions.
		if(seq.perFrame)
		{
			index = (seq.frameIndex != null ? seq.frameIndex[i] : 0);
			path = (String) seq.names.elementAt(index);
			
			seq.images[i] = cropImage(path, seq.regions[i]);
			seq.regions[i].x = 0;
			seq.regions[i].y = 0;
		}
		else
		{
			index = (seq.frameIndex != null ? seq.frameIndex[i] : 0);
			if(seq.images[index] == null)
			{
				path = (String) seq.names.elementAt(index);
				seq.images[index] = loadCachedImage(path);
			}
		}
	}
	
	public final void unloadAll()
	{
		Enumeration list = entries.elements();
		ImageSequence sequence;
		
		while(list.hasMoreElements())
		{
			sequence = (ImageSequence) list.nextElement();
			sequence.unload();
		}
	}
	
	public final void reloadAll()
	{
		Enumeration list = entries.elements();
		ImageSequence sequence;
		
		while(list.hasMoreElements())
		{
			sequence = (ImageSequence) list.nextElement();
			sequence.reload();
		}
	}
	
	private static Image findCached(String path)
	{
		AnimationSet cache;
		Image image;
		
		for(int i = 0; i < instances.size(); i++)
		{
			cache = (AnimationSet) instances.elementAt(i);
			
			if((image = cache.findInSet(path)) != null)
				return image;
		}
		return null;
	}
	
	private Image findInSet(String path)
	{
		Enumeration list = entries.elements();
		ImageSequence sequence;
		String name;
		
		while(list.hasMoreElements())
		{
			sequence = (ImageSequence) list.nextElement();
			
			for(int i = 0; i < sequence.names.size(); i++)
			{
				name = (String) sequence.names.elementAt(i);
				// Matches only on a path-segment boundary: "/gfx/a.png" matches name "a.png", but
				// "/gfx/ba.png" doesn't. The slot can be null after unloadAll; findCached then
				// keeps searching, and loadImage may fall back to the resource.
				if(path.endsWith(name) && (path.length() == name.length() || path.charAt(path.length() - name.length() - 1) == '/'))
				{
					System.out.println("found image " + path + " in cache. matched:" + name);
					return sequence.images[i];
				}
			}
		}
		return null;
	}
}
