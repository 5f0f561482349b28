package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's text, read from /ml.bin. Each language ("track") is one block of the file:
 * short language count; per language: UTF name, short string count, the strings as UTF.
 * The chosen language is kept in the "locale" store (readLocale/writeLocale).
 */
public final class Strings
{
	public static int trackCount = 0;
	public static String[] trackNames = new String[0];
	public static int track = 0;
	private static String[][] tables = new String[0][];

	public static final void loadStrings(String path)
	{
		try
		{
			InputStream is = Strings.class.getResourceAsStream(path);
			DataInputStream in = new DataInputStream(is);
			trackCount = in.readShort();
			trackNames = new String[trackCount];
			tables = new String[trackCount][];
			for (int t = 0; t < trackCount; ++t)
			{
				trackNames[t] = in.readUTF();
				tables[t] = new String[in.readShort()];
				for (int i = 0; i < tables[t].length; ++i)
					tables[t][i] = in.readUTF();
			}
			in.close();
		}
		catch (Exception e) { }
		if (track >= trackCount)
			track = 0;
	}

	public static final String getString(int id)
	{
		if (track < tables.length && id >= 0 && id < tables[track].length)
			return tables[track][id];
		return "";
	}

	public static final String getLanguage()
	{
		return track < trackNames.length ? trackNames[track] : "";
	}

	public static final void setTrack(int t)
	{
		track = t;
	}

	public static final void readLocale(DataInputStream in) throws IOException
	{
		track = in.readByte();
	}

	public static final void writeLocale(DataOutputStream out) throws IOException
	{
		out.writeByte(track);
	}
}
