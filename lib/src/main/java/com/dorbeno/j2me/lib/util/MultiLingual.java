/*
 * Loads a table of localized strings from a resource whose header gives the language count and
 * line count, followed by a short and long name for each language and then each language's lines
 * in turn. Only the selected language's lines are kept, re-encoded as UTF byte arrays that get
 * decodes on each call. When no language is selected, load picks one from the device locale.
 * setLanguage reloads the stored file, and loadLocale and saveLocale persist the index as a short.
 */
package com.dorbeno.j2me.lib.util;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MultiLingual {
	/**
	 * -1 means no language is chosen yet; load then autodetects one.
	 */
	public static int lang = -1;
	
	public static int lines = 0;
	public static int languages = 0;
	
	public static String[] language;
	public static String[] languageLongName;
	
	public static byte[][] textdata;
	
	public static String filename;
	
	public final static String getShortLanguageName() {
		return language[lang];
	}
	
	public static void load(String name) {
		filename = name;
		
		InputStream inputstream = MultiLingual.class.getResourceAsStream(name);
		DataInputStream datain = new DataInputStream(inputstream);
		
		try
		{
			languages = datain.readShort();
			lines = datain.readShort();
			
			// The arrays are allocated only on the first load; later loads reuse them with their
			// original sizes.
			if (language == null)
			{
				language = new String[languages];
				languageLongName = new String[languages];
				textdata = new byte[lines][];
			}
			
			for (int l = 0; l < language.length; l++)
			{
				language[l] = datain.readUTF();
				languageLongName[l] = datain.readUTF();
			}
			
			if (lang == -1)
				autodetectLanguage();
			
			int total_bytes = 0;
			int total_chars = 0;
			int total_lines = 0;
			
			// Languages are stored one after another; skip those before the chosen one.
			for (int l = 0; l <= lang; l++)
			{
				for (int i = 0; i < lines; i++)
				{
                    String line = datain.readUTF();  
                    
                    // Lines of earlier languages are read only to move the stream forward and are
                    // then discarded.
                    if (l == lang)
                    {
					  final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					  final DataOutputStream dos = new DataOutputStream(baos);
					  // writeUTF keeps the length-prefixed form that get reads back with readUTF.
					  dos.writeUTF(line);
					  
					  textdata[i] = baos.toByteArray();
					  total_bytes += textdata[i].length;
					  total_chars += line.length();
					  total_lines++;
                    }
				 }
			}
			
			datain.close();
			datain = null;
			
			inputstream.close();
			inputstream = null;
		} catch (IOException err) {
			// On a read error, the stream is closed and the error is otherwise ignored, so some
			// lines may stay unfilled.
			try {
				if (datain != null) datain.close();
			} catch (IOException closeErr) {
			}
		}
	}
	
	public static void autodetectLanguage() {
		String locale = System.getProperty("microedition.locale");
		
		for (int l = 0; l < languages; l++)
		{
			// The first language whose short name begins the locale wins, for example "de" for
			// locale "de-DE". With no match, index 0 is used.
			if (locale != null && locale.startsWith(language[l]))
			{
				lang = l;
				break;
			}
		}
		
		if (lang==-1)
			lang = 0;
	}
	
	public static void setLanguage(int l) {
		lang = l;
		// The file is re-read from the start, so only the new language's lines replace the old
		// ones in textdata.
		load(filename);
	}
	
	public static void loadLocale(DataInputStream inputStream) throws IOException {
		try
		{
			// Only the index is restored, and the strings are not reloaded here. Read errors are
			// printed rather than thrown.
			lang = inputStream.readShort();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void saveLocale(DataOutputStream dataStream) {
		try
		{
			dataStream.writeShort(lang);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    public final static String get(int x) {
        if ((x >= 0) && (x < lines)) {
        	try
        	{
	            final ByteArrayInputStream bais = new ByteArrayInputStream(textdata[x]);
	            final DataInputStream dis = new DataInputStream(bais);
	            return dis.readUTF();
        	} catch (Exception e)
        	{
        		// A decoding failure returns the exception text in place of the string.
        		return e.toString();
        	}
        }
        
        return "XX LANGUAGE ERROR XX";
    }	
}
