/*
 * Loads and formats the game's text. load reads a string-table resource of '|'-terminated entries
 * into char arrays remapped to the font's charset. getChars, getString and getFormatted return
 * entries with %TOKEN% placeholders filled either from game state or from caller-supplied values.
 * The remaining static helpers build char arrays from StringBuffers, numbers, and strings that
 * contain \U hex escapes.
 */
package com.dorbeno.j2me.engine;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import unnamed.Offset;

/**
 * Holds the entries of a string table as char arrays. The static buffer is shared by load,
 * fromString and clear, so its contents do not survive those calls.
 */
public final class TextBuffer {
    public static final char[] spaceChars = new char[]{' '};

    public static final char[] colonSeparator = new char[]{':',' '};

    public static StringBuffer buffer = new StringBuffer();

    public static void clear() {buffer.delete(0, buffer.length());}

    private char[][] strings;

    // Static factory for loading a string table from resources
    public static TextBuffer load(MIDlet mid, String path,
                                    int idx, int count) {
        try
        {
            InputStream istream = ResourceLoader.loadResource( path, idx, mid );
            
            // The value from Offset.readLittleEndianInt is discarded; entries start right after
            // what it consumes.
            Offset.readLittleEndianInt( istream );
            if ( istream != null )
            {
                TextBuffer st = new TextBuffer();
                st.strings = new char[count][];
                // The shared buffer is emptied before the first entry and again after each one, so
                // no text carries over between entries.
                buffer.delete( 0, buffer.length() );
                for ( int i = 0; i < count; i++ )
                {
                    // Each byte becomes one char before mapCharset runs. The first char of an
                    // entry is always kept, even a '|', and then reading stops at the next '|',
                    // which is dropped. So "Yes|No|" gives "Yes" and "No", and "||" gives "|".
                    char buf = ( char ) istream.read();
                    
                    buffer.insert( 0, buf );
                    while ( ( buf = ( char ) istream.read() ) != '|' )
                        buffer.append( buf );
                    st.strings[i] = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), st.strings[i], 0);

										//map charset changes to engine charset
										BitmapFont.mapCharset( st.strings[ i ], 0, st.strings[i].length );
                    buffer.delete(0, buffer.length());
                }
                istream.close();
								return st;
            }
            else
            {
                istream.close();
                return null;
            }
        }

        catch ( Exception error )
        {
            // Any failure while reading gives null after a garbage collection request.
            System.gc();
        }
        return null;
    }

    // Substitute tokens in string (like %TOKEN% replacement);
    // unknown tokens take the next entry of params, if any
    public static char[] substitute(char[] str, char[][] params)
    {
        int paramIndex = 0;
        int startIndex = -1;
        int i;
        
        for(i = 0; i < str.length; i++)
            if(str[i] == '%')
            {
                startIndex = i;
                break;
            }
        if(startIndex < 0)
            return str;
        String s = String.valueOf(str);

        if(s.indexOf('%', startIndex + 1) < 0)
            return str;
        StringBuffer strbuf = new StringBuffer();
        int restStart = 0;
        do
        {
            int tokenEnd;
            if(startIndex - restStart > 0)
            { 
                strbuf.append(s.substring(restStart, startIndex));
            }
            tokenEnd = s.indexOf('%', startIndex + 1);
            if(tokenEnd < 0)
            {
                restStart = startIndex;
                break;
            }
            String token = s.substring(startIndex, tokenEnd + 1);
            if (token.compareTo("%GAMETYPE%") == 0)
            {
                // The game type is added to 100 to pick the text entry; %SIBLING% uses entry 471
                // or 472.
                strbuf.append(GameController.text.getString(100 + GameState.gameType));

            }
            else
            if (token.compareTo("%PLAYER%") == 0)
            {
                strbuf.append(GameController.playerName);

            }
            else
            if (token.compareTo("%SIBLING%") == 0)
            {
                strbuf.append(GameController.text.getString(GameState.hasSibling?471:472));

            }
            else
                if (token.compareTo("%TPLAYERS%") == 0)
            {
                strbuf.append(GameState.tablePlayers);

            } else
                if (params!=null && paramIndex < params.length)
                strbuf.append(params[paramIndex++]);
            else
                strbuf.append(token);

            restStart = tokenEnd + 1;
            startIndex = s.indexOf('%', restStart);
        } while(startIndex >= 0);
        if(restStart < s.length())
        {
            strbuf.append(s.substring(restStart, s.length()));

        }
        return TextBuffer.toChars(strbuf);
    }

    // Returns the string at index idx with its tokens substituted
    public final char[] getChars(int idx) {
       // Substitution runs on every call, so game-state tokens show current values; results are
       // not cached.
       return substitute(strings[idx], null);
    }

    // Always formats entry 310; idx is ignored
    public final char[] getFormatted(int idx, char[][] params) {
       return substitute(strings[310], params);
    }
    
    // Always replaces entry 97; idx is ignored
    public final void setString(int idx, char[] string)
    {
        if(string == null)return;
        // Does nothing when no table is loaded or the table has fewer than 98 entries.
        if(strings == null || 97 >= strings.length)return;
        strings[97] = string;
        
        return;
    }

    // Get string as String (convenience)
    public final String getString(int idx) {
       return new String (substitute(strings[idx], null));
    }


    public static void clear(StringBuffer buffer) { buffer.delete(0, buffer.length());
    }
    public static StringBuffer setChars(StringBuffer buffer, char[] chars) {
        // setChars replaces the buffer's contents. The helpers return the same buffer they were
        // given, so calls can be chained.
        clear(buffer); buffer.insert(0, chars); return buffer; }
    public static StringBuffer appendString(StringBuffer buffer, String s) {
        buffer.append(s); return buffer; }
    public static StringBuffer appendChars(StringBuffer buffer, char[] chars) {
        buffer.append(chars); return buffer; }
    public static StringBuffer appendLong(StringBuffer buffer, long value) {
        buffer.append(value); return buffer; }
    public static StringBuffer prependString(String s, StringBuffer buffer) {
        buffer.insert(0, s); return buffer; }

    /** Copies the contents of a StringBuffer into a new char array. */
    public static char[] toChars(StringBuffer buf) {
        char[] chars = new char[buf.length()];
        buf.getChars(0, buf.length(), chars, 0);
        return chars;
    }
    
    /**
     * Converts an integer value to a char[] string representation.
     */
    public static char[] formatNumber(int value) {
        StringBuffer buf = new StringBuffer();
        // Inserting into an empty buffer gives the decimal text: -42 becomes '-', '4', '2'.
        buf.insert(0, value);
        return TextBuffer.toChars(buf);
    }
    
    public static char[] concat(char[] a, char[] b)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.insert(0, a);
        buffer.append(b);
        return TextBuffer.toChars(buffer);
    }

    /**
     * Copies instr and turns each "\U" plus four hex digits into that char, so "a\U0041b" gives
     * "aAb". A null instr gives an empty array. pos stays -2 until an escape is found and
     * afterwards marks the last one, whose digits end six chars past it. The result is copied out
     * of the shared static buffer.
     */
    public static final char[] fromString(String instr)
    {
        int pos = -2;
        int unicodeStart;
        TextBuffer.clear();
        TextBuffer.buffer.setLength(0);

        if(instr != null)
        {
          unicodeStart = instr.indexOf("\\U");
          while(unicodeStart < instr.length() && unicodeStart >= 0)
          {
            if(unicodeStart > 0)
                TextBuffer.buffer.append(instr.substring(pos >= 0?pos + 6:0, unicodeStart));
            pos = unicodeStart;

            TextBuffer.buffer.append((char)Short.parseShort(instr.substring(unicodeStart + 2, unicodeStart + 6).trim(), 16));
            unicodeStart = instr.indexOf("\\U", pos + 1);            
          }

          // After the last escape, everything from six chars past it is appended. If no escape was
          // found, the text is copied whole.
          if(pos >= 0)
              TextBuffer.buffer.append(instr.substring(pos + 6));
          else if(pos == -2)
              TextBuffer.buffer.append(instr);
        }

        return TextBuffer.toChars(TextBuffer.buffer);

    }

}
