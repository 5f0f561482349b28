package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads game configuration data: a binary file of animations and values, and a text file of
 * entries that can be nested under a parent entry (fields separated by ":")
 */
public final class ConfigLoader
{
	public String version;
	public String title;
	public Animation[] animations;
	public int[] intValues;
	
	public static final class Animation
	{
		public short[] frames;
		public byte[] delays;
		public byte[] types;
		public short startFrame;
		public byte repeat;
	}

	/**
	 * Raw lines from config file
	 */
	private Vector lines;
	private int itemCount;
	/**
	 * Per-bit flags marking which entries are top-level entries
	 */
	private int enabledMask;
	/**
	 * Per-entry flags marking which entries are top-level entries
	 */
	private boolean[] topLevel;
	public Node[] entries;
	/**
	 * Sorted indices of all top-level entries
	 */
	public int[] selectedIndices;
	private int index;
	
	public ConfigLoader()
	{
		this.lines = new Vector();
		this.itemCount = 0;
		this.enabledMask = 0;
	}

	/**
	 * Reads the binary config file: two strings, animations, and int pool
	 */
	public final void loadData(String path)
	{
		InputStream stream = Application.instance.getClass().getResourceAsStream("/" + path);
		DataInputStream dis = new DataInputStream(stream);
		try
		{
			this.title = dis.readUTF();
			this.version = dis.readUTF();
			// Read as a signed byte, so more than 127 animations reads as a negative size and
			// throws.
			this.animations = new Animation[dis.readByte()];
			for (int i = 0; i < this.animations.length; i++)
			{
				Animation an = new Animation();
				this.animations[i] = an;
				dis.readUTF();
				short count = dis.readShort();
				an.frames = new short[count];
				an.delays = new byte[count];
				an.types = new byte[count];
				for (int j = 0; j < an.delays.length; j++)
					an.delays[j] = dis.readByte();
				for (int j = 0; j < an.frames.length; j++)
					an.frames[j] = dis.readShort();
				for (int j = 0; j < an.types.length; j++)
					an.types[j] = dis.readByte();
				// The start frame is stored as one byte even though frames are shorts.
				an.startFrame = (short) dis.readByte();
				an.repeat = dis.readByte();
			}
			this.intValues = new int[dis.readShort()];
			for (int i = 0; i < this.intValues.length; i++)
				this.intValues[i] = dis.readInt();
		}
		catch (IOException error) {
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (IOException error) {
			}
		}
	}

	/**
	 * Parses entry definitions from a text file
	 */
	public final void parseConfig(String filename)
	{
		this.readLines(filename);
		boolean countLine = true;
		this.index = 0;
		for (int i = 0; i < this.lines.size(); i++)
		{
			try
			{
				String rawLine;
				String line = stripComment((rawLine = (String) this.lines.elementAt(i)));
				if (line.length() != 0)
				{
					if (countLine)
					{
						int n;
						// Lines before the first nonzero number are skipped, so a leading 0 does
						// not set the table size.
						if ((n = Integer.parseInt(line)) != 0)
						{
							this.entries = new Node[n];
							this.topLevel = new boolean[n];
							countLine = false;
						}
					}
					else
						this.parseItem(line);
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}

		this.selectedIndices = new int[itemCount];
		int idx = 0;
		for (int i = 0; i < index; i++)
		{
			if (this.topLevel[i])
				selectedIndices[idx++] = i;
		}
		this.lines.removeAllElements();
	}

	/**
	 * Parses a single definition line, either "name:value" or "parent:name:value"
	 */
	private void parseItem(String line)
	{
		String[] split;
		if ((split = split(line, ":")) == null)
			return;
		if (split.length == 2)
		{
			String name = split[0].trim();
			int hp = Integer.parseInt(split[1].trim());
			this.entries[index] = new Node(name, hp);
			// The mask has 32 bits, so entries past index 31 share bits; topLevel marks every
			// entry.
			this.enabledMask |= 1 << this.index;
			this.topLevel[this.index] = true;
			this.index++;
			this.itemCount++;
			return;
		}
		if (split.length == 3)
		{
			String prefix = split[0].trim();
			String name = split[1].trim();
			int hp = Integer.parseInt(split[2].trim());
			// A child takes the next slot but is not counted in itemCount, so selectedIndices
			// lists only top-level entries.
			this.entries[index] = new Node(name, hp);
			for (int i = 0; i < index; i++)
			{
				// Every earlier entry named prefix gets the child, but the parent link points at
				// the last one.
				if (this.entries[i].name.equals(prefix))
				{
					for (int j = 0; j < entries[i].children.length; j++)
					{
						if (entries[i].children[j] == null)
						{
							entries[i].children[j] = entries[index];
							entries[index].parent = entries[i];
							break;
						}
					}
				}
			}
			index++;
		}
	}

	/**
	 * Strips "//" comments from a line, returns trimmed result
	 */
	private static String stripComment(String line)
	{
		int idx;
		if ((idx = line.indexOf("//")) != -1)
		{
			// A whole-line comment becomes empty and is skipped by parseConfig.
			if (idx == 0)
				line = "";
			else
				line = line.substring(0, idx).trim();
		}
		return line;
	}

	private static String[] split(String input, String delimiter)
	{
		try
		{
			int count = 0;
			int pos = input.indexOf(delimiter, 0);
			while (pos != -1)
			{
				pos = input.indexOf(delimiter, pos + delimiter.length());
				count++;
			}
			String[] result = new String[count + 1];
			int start = 0;
			int num = 0;
			int next = input.indexOf(delimiter, 0);
			while (next != -1)
			{
				result[num] = input.substring(start, next);
				start = next + delimiter.length();
				next = input.indexOf(delimiter, start);
				num++;
			}
			result[num] = input.substring(start, input.length());
			return result;
		}
		catch (Exception error)
		{
			return null;
		}
	}

	/**
	 * Reads all lines from a file into the lines vector
	 */
	private void readLines(String filename)
	{
		byte[] data = Application.getResourceFromJar("/" + filename);
		// Decoded with the platform default charset.
		String content = new String(data);
		try
		{
			int start = 0;
			
			int pos;
			while ((pos = content.indexOf("\n", start)) != -1)
			{
				String line = new String(content.toCharArray(), start, pos - start);
				this.lines.addElement(line.trim());
				start += (pos - start) + 1;
			}
			if (start < content.length())
				this.lines.addElement(content.substring(start).trim());
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
