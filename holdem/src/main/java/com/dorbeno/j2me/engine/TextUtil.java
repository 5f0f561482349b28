package com.dorbeno.j2me.engine;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Utility for loading and substituting text from game text resources.
 */
public final class TextUtil {

    private char[][] lines;
    /**
     * Shared scratch buffer used by load and convertUnicodeEscapes; each of them clears it before
     * use.
     */
    public static StringBuffer buffer;
    static {
        buffer = new StringBuffer();
    }

    public static void resetBuffer() {
        buffer.delete(0, buffer.length());
    }

    public static final char[] space = new char[]{' '};

    /** The icon of the menu being shown (ListMenu.applyStyle). */
    public int icon = -1;

    public final void setIcon(int id) {
        icon = id;
    }

    /**
     * Load from PATH; each line in the resource ends with '|'
     */
    public static TextUtil load(MIDlet midlet, String path, int index, int maxLength) {
        try {
            InputStream inputStream = null;

            StreamUtil.checkOpen(inputStream = ResourceStreams.openStream(path, index, midlet));

            if (inputStream == null) {
                inputStream.close();
                return null;
            }

            TextUtil lt = new TextUtil();
            lt.lines = new char[maxLength][];

            buffer.delete(0, buffer.length());

            char ch = '\0';

            for (int i = 0; i < maxLength; i++) {
                ch = (char) inputStream.read();

                buffer.insert(0, ch);

                while ((ch = (char) inputStream.read()) != '|') {
                    // read() returns -1 at end of stream, and casting it to char gives 0xFFFF.
                    if (ch == (char) -1) {
                        inputStream.close();
                        return null;
                    }
                    buffer.append(ch);
                }

                lt.lines[i] = new char[buffer.length()];

                buffer.getChars(0, buffer.length(), lt.lines[i], 0);
                BitmapFont.encodeChars(lt.lines[i], 0, lt.lines[i].length);

                buffer.delete(0, buffer.length());
            }

            inputStream.close();

            return lt;

        } catch (Exception exception) {
            // any failure yields no text
        }

        System.gc();
        return null;
    }

    /**
     * Needs at least two '%'; otherwise the same array comes back uncopied. Known names use no
     * argument, while each unknown marker takes the next argument in order and is kept as written
     * once the arguments run out. "Won %X% chips" with {"50"} gives "Won 50 chips".
     */
    private static char[] substitute(char[] text, char[][] substitution) {
        int index = 0;
        int variableStartIndex = -1;
        int variableEndIndex = 0;

        // Find the first % in the string.
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '%') {
                variableStartIndex = i;
                break;
            }
        }

        // If no % in the string, return.
        if (variableStartIndex < 0) return text;

        String str = String.valueOf(text);

        int startIndex = 0;

        // If only one %, return.
        if (str.indexOf('%', variableStartIndex + 1) < 0)
            return text;

        StringBuffer buffer = new StringBuffer();

        do {
            // Found a variable. Copy what we've checked thus far.
            if (variableStartIndex - startIndex > 0) {
                buffer.append(str.substring(startIndex, variableStartIndex));
            }
            // Start replacing the variable.
            variableEndIndex = str.indexOf('%', variableStartIndex + 1);

            // Copy the variable
            String var = str.substring(variableStartIndex, variableEndIndex + 1);

            if (var.compareTo("%GAMETYPE%") == 0) {
                // Replace with the game type.
                buffer.append(PokerGame.text.getChars(100));

            } else if (var.compareTo("%PLAYER%") == 0) {
                // Replace with the player name
                buffer.append(PokerGame.playerName);

            } else if (var.compareTo("%SIBLING%") == 0) {
                // Text 380 when muted and 381 otherwise.
                buffer.append(PokerGame.text.getChars(PokerGame.muted == true ? 380 : 381));

            } else if (var.compareTo("%TPLAYERS%") == 0) {
                // Always written as 0
                int total = 0;

                buffer.append(total);
            } else if (substitution != null && index < substitution.length) {
                // Replace with a given data string.
                buffer.append(substitution[index++]);
            } else {
                // Don't know how to replace it. Use what we have.
                buffer.append(var);
            }
            startIndex = variableEndIndex + 1;

            // Continue processing variables.
        } while ((variableStartIndex = str.indexOf('%', startIndex)) >= 0 && str.indexOf('%', variableStartIndex + 1) >= 0);

        // Add the remaining string
        if (startIndex < str.length())
            buffer.append(str.substring(startIndex, str.length()));

        return toCharArray(buffer);
    }

    public final char[] getChars(int i) {
        return substitute(lines[i], null);
    }

    public final char[] getTextWithArgs(int i, char[][] params) {
        return substitute(lines[i], params);
    }

    /**
     * Ignores null text, a table that was never loaded, and an index past the end.
     */
    public final void setText(int i, char[] chars) {
        if (chars == null) return;
        if (lines == null) return;
        if (i >= lines.length) return;
        lines[i] = chars;
    }

    public final String getString(int i) {
        return new String(substitute(lines[i], null));
    }

    public static void clearBuffer(StringBuffer buffer) {
        buffer.delete(0, buffer.length());
    }

    public static StringBuffer setChars(StringBuffer buffer, char[] chars) {
        clearBuffer(buffer);
        buffer.insert(0, chars);

        return buffer;
    }

    public static StringBuffer appendString(StringBuffer buffer, String string) {
        buffer.append(string);
        return buffer;
    }

    public static StringBuffer appendChars(StringBuffer buffer, char[] chars) {
        buffer.append(chars);

        return buffer;
    }

    /**
     * end is inclusive and clamped to the last index: for a length of 4, start 1 and end 10, end
     * becomes 3 and three chars are appended.
     */
    public static StringBuffer appendCharRange(StringBuffer buffer, char[] chars, int start, int end) {
        // Ensure we don't go out-of-range
        if (end > chars.length - 1)
            end = chars.length - 1;

        buffer.append(chars, start, (end - start) + 1);
        return buffer;
    }

    public static StringBuffer appendLong(StringBuffer buffer, long value) {
        buffer.append(value);

        return buffer;
    }

    public static StringBuffer prependString(String string, StringBuffer buffer) {
        buffer.insert(0, string);
        return buffer;
    }

    public static char[] toCharArray(StringBuffer buffer) {
        char[] chars = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), chars, 0);
        return chars;
    }

    public static char[] intToChars(int value) {
        StringBuffer buffer = new StringBuffer();

        buffer.insert(0, value);

        return toCharArray(buffer);
    }

    public static char[] concatChars(char[] chars, char[] chars2) {
        StringBuffer buffer = new StringBuffer();
        buffer.insert(0, chars);

        buffer.append(chars2);

        return toCharArray(buffer);
    }

    public static final char[] convertUnicodeEscapes(final String unicodeEscapedString) {
        resetBuffer();

        buffer.setLength(0);

        int lastFound = -2;

        if (unicodeEscapedString != null) {
            int i = unicodeEscapedString.indexOf("\\u");
            while (i < unicodeEscapedString.length() && i >= 0) {
                String nextPart;

                if (i > 0) {
                    final int FROM = lastFound >= 0 ? lastFound + 6 : 0;
                    nextPart = unicodeEscapedString.substring(FROM, i);
                    buffer.append(nextPart);
                }

                // Get the next 4 chars
                String str = unicodeEscapedString.substring(i + 2, i + 6);

                int codePoint = Integer.parseInt(nextPart = str.trim(), 16);

                nextPart = new String(new StringBuffer().append("").append((char) codePoint).toString()).toUpperCase();

                buffer.append(nextPart);

                lastFound = i;

                i = unicodeEscapedString.indexOf("\\u", i + 1);
            }
            if (lastFound >= 0) {
                // Append the rest of the chars in the string
                buffer.append(unicodeEscapedString.substring(lastFound + 6).toUpperCase());
            } else if (lastFound == -2 /* not found*/) {
                buffer.append(unicodeEscapedString.toUpperCase());
            }
        }

        char[] unicodeEscaped = toCharArray(buffer);

        unicodeEscaped = BitmapFont.encodeChars(unicodeEscaped, 0, unicodeEscaped.length);

        return unicodeEscaped;
    }
}
