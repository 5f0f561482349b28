/*
 * Loads a table of strings from a resource and returns them as char arrays with %NAME%
 * placeholders filled in. load reads count entries, each ended by '|', into strings. getChars,
 * getCharsWithArgs and getText pass an entry through substitutePlaceholders, which fills known
 * tokens from Game state and fills other tokens from caller parameters in order. load, clearBuffer
 * and decodeUnicodeEscapes share one static buffer and empty it before use.
 */
package com.dorbeno.j2me.engine;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import unnamed.Bounds;

public final class TextLoader
{
    private char[][] strings;
    public static final char[] SPACE_CHARS = new char[] { ' ' };
    public static StringBuffer buffer;
    
    static
    {
        char[] separatorChars = new char[] { ' ', '-', ' ' };
        char[] colonChars = new char[] { ':', ' ' };
        buffer = new StringBuffer();
    }
    
    public static void clearBuffer()
    {
        buffer.delete(0, buffer.length());
    }

    /**
     * Opens entry index of name through ResourceOpener and reads and discards a little-endian int.
     * It then reads each string one byte per character up to '|' and normalizes it with
     * TextUtils.normalizeChars. Returns null if the stream ends before count entries are read, or
     * on any exception.
     */
    public static TextLoader load(MIDlet page, String name, int index, int count)
    {
        try
        {
            InputStream buffer = ResourceOpener.open(name, index, page);
            Bounds.readLittleEndianInt(buffer);
            
            if (buffer != null)
            {
                TextLoader result = new TextLoader();
                result.strings = new char[count][];
                
                TextLoader.buffer.delete(0, TextLoader.buffer.length());
                
                char leadingChar;
                
                // each entry runs up to a '|' separator
                for (int i = 0; i < count; i++)
                {
                    // The first character of each entry is read unconditionally, so every entry
                    // holds at least one character.
                    leadingChar = (char) buffer.read();
                    TextLoader.buffer.insert(0, leadingChar);
                    
                    char nextChar;
                    
                    while ((nextChar = (char) buffer.read()) != 124)
                    {
                        // read returns -1 at end of stream, and the char cast turns it into
                        // 0xFFFF, which is the value compared here.
                        if (nextChar == (char) -1)
                        {
                            buffer.close();
                            return null;
                        }
                        TextLoader.buffer.append(nextChar);
                    }
                    
                    result.strings[i] = new char[TextLoader.buffer.length()];
                    TextLoader.buffer.getChars(0, TextLoader.buffer.length(), result.strings[i], 0);
                    TextUtils.normalizeChars(result.strings[i], 0, result.strings[i].length);
                    TextLoader.buffer.delete(0, TextLoader.buffer.length());
                }
                
                buffer.close();
                return result;
            }
            else
            {
                buffer.close();
                return null;
            }  
        }
        catch (Exception ex)
        {
            System.gc();
            return null;
        }
    }

    /**
     * Returns text unchanged unless it contains at least two '%' signs. Otherwise, each token from
     * one '%' to the next, inclusive, is replaced by a Game value for the four named tokens, else
     * by the next parameter, else kept as written; text between tokens is copied and the tail is
     * appended. For example, "Hi %A%!" with the parameter "Bo" yields "Hi Bo!".
     */
    private static char[] substitutePlaceholders(char[] text, char[][] parameters)
    {
        char[] markerStart = { '%' };
        String _text = String.valueOf(text);
        int firstMarker = -1;
        int lastIndex = 0;
        int paramIndex = 0;
        
        for (int i = 0; i < text.length; i++)
        {
            if (text[i] == markerStart[0])
            {
                firstMarker = i;
                break;
            }
        }
        
        if (firstMarker < 0)
        {
            return text;
        }
        else if (String.valueOf(text).indexOf(markerStart[0], (firstMarker + 1)) < 0)
        {
            return text;
        }
        else
        {
             StringBuffer stringBuffer = new StringBuffer();
             
             for (;;)
             {
                  int charsBefore;
                  
                  if ((charsBefore = firstMarker - lastIndex) > 0)
                  {
                      stringBuffer.append(_text.substring(lastIndex, charsBefore + lastIndex));
                  }
                    
                  lastIndex = _text.indexOf(markerStart[0], (firstMarker + 1));
                    
                  String token;
                  
                  if ((token = _text.substring(firstMarker, (lastIndex + 1))).compareTo("%GAMETYPE%") == 0)
                  {
                      // %GAMETYPE% is text entry 100 of Game.textLoader, which is itself expanded.
                      stringBuffer.append(Game.textLoader.getChars(100));
                  }
                  else if (token.compareTo("%PLAYER%") == 0)
                  {
                       stringBuffer.append(Game.playerName);
                  }
                  else if (token.compareTo("%SIBLING%") == 0)
                  {
                       // %SIBLING% becomes entry 380 or 381, depending on Game.useAltSibling.
                       stringBuffer.append(Game.textLoader.getChars(Game.useAltSibling ? 380 : 381));
                  }
                  else if (token.compareTo("%TPLAYERS%") == 0)
                  {
                      // %TPLAYERS% always becomes the digit 0.
                      stringBuffer.append(0);
                  }
                  else if (parameters != null && paramIndex < parameters.length)
                  {
                       stringBuffer.append(parameters[paramIndex++]);
                  }
                  else
                  {
                      stringBuffer.append(token);
                  }
                    
                  firstMarker = _text.indexOf(markerStart[0], lastIndex + 1);
                  lastIndex++;
                  
                  // The loop continues only while another complete pair of markers follows; a lone
                  // trailing '%' is copied as part of the tail.
                  if (firstMarker >= 0 && _text.indexOf(markerStart[0], firstMarker + 1) >= 0)
                  {
                      continue;
                  }
                    
                  if (lastIndex < _text.length())
                  {
                      stringBuffer.append(_text.substring(lastIndex, _text.length()));
                  }
                    
                  text = toCharArray(stringBuffer);
                    
                  return text;
            }
        }
    }

    /**
     * An entry without a pair of '%' signs comes back as the stored array itself, so changing the
     * result changes the table.
     */
    public final char[] getChars(int textID)
    {
        return substitutePlaceholders(strings[textID],(char[][]) null);
    }

    public final char[] getCharsWithArgs(int textID, char[][] parameters)
    {
        return substitutePlaceholders(strings[textID], parameters);
    }

    /**
     * Null values and IDs beyond the table are ignored, and the array is stored as given.
     */
    public final void setChars(int stringID, char[] value)
    {
        if (value == null)
        {
            return;
        }
        else if (strings != null && stringID < strings.length)
        {
            strings[stringID] = value;
            return;
        }
    }

    public final String getText(int stringID)
    {
        return String.copyValueOf(substitutePlaceholders(strings[stringID], (char[][]) null));
    }

    public static void clearBuffer(StringBuffer buffer)
    {
        buffer.delete(0, buffer.length());
    }

    public static StringBuffer replaceWithChars(StringBuffer buffer, char[] text)
    {
        TextLoader.clearBuffer(buffer);
        buffer.insert(0, text);
        return buffer;
    }

    public static StringBuffer appendString(StringBuffer buffer, String text)
    {
        return buffer.append(text);
    }

    public static StringBuffer appendChars(StringBuffer buffer, char[] text)
    {
        return buffer.append(text);
    }

    /**
     * _lastIndex is inclusive and clamped to the end of the array; for text of length 5, a range
     * of 2..9 appends indices 2 to 4.
     */
    public static StringBuffer appendCharRange(StringBuffer buffer, char[] text, int _firstIndex, int _lastIndex)
    {
        if (_lastIndex > text.length - 1)
        {
            _lastIndex = text.length - 1;
        }
    
        buffer.append(text, _firstIndex, _lastIndex - _firstIndex + 1);

        return buffer;
    }

    public static StringBuffer appendLong(StringBuffer buffer, long value)
    {
        return buffer.append(value);
    }

    public static char[] toCharArray(StringBuffer buffer)
    {
        char[] temp = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), temp, 0);
        return temp;
    }

    public static char[] intToChars(int value)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.insert(0, value);
        
        return toCharArray(buffer);
    }

    public static char[] concatChars(char[] a, char[] b)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.insert(0, a);
        buffer.append(b);
        
        return toCharArray(buffer);
    }

    public static final char[] decodeUnicodeEscapes(String _stringInput)
    {
        int _stringPos = -2;
        int _lastPos = -2;
        
        TextLoader.clearBuffer();
        buffer.setLength(0);
        
        if (_stringInput != null)
        {
            _stringPos = _stringInput.indexOf("\\u");
        
            while (_stringPos < _stringInput.length() && _stringPos >= 0)
            {    
                if (_stringPos > 0)
                {
                    buffer.append(_stringInput.substring(_lastPos >= 0 ? _lastPos + 6 : 0, _stringPos));
                }
            
                String _hexNumber = _stringInput.substring(_stringPos + 2, _stringPos + 6);
                // parseInt throws NumberFormatException if the four characters are not hex, and
                // nothing here catches it.
                char _character = (char)Integer.parseInt(_hexNumber.trim(), 16);
                String _value = new String(_character + "");
                _value = _value.toUpperCase();
                buffer.append(_value);
                _lastPos = _stringPos;
                _stringPos = _stringInput.indexOf("\\u", _stringPos + 1);
            }
        
            if (_lastPos >= 0)
            {
                buffer.append(_stringInput.substring(_lastPos + 6).toUpperCase());
            } else if(_lastPos == -2){
                buffer.append(_stringInput.toUpperCase());
            }
        }
        
        return TextUtils.normalizeChars(toCharArray(buffer), 0, buffer.length() - 1);
    }
}
