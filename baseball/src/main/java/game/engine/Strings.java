package game.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The text table. The file holds a short language count, each language's name (UTF), then per
 * language a short string count and the strings (UTF). Only the block of the chosen locale is
 * kept; an id without a string reads as "".
 */
public final class Strings {
    /** Index of the chosen language. */
    public static int locale = 0;
    /** Number of languages and their names. */
    public static int count = 0;
    public static String[] labels = new String[0];
    /** Path of the table last loaded. */
    public static String language = "/ml.bin";
    private static String[] table = new String[0];

    public static void load(String path) {
        language = path;
        InputStream in = GameMidlet.instance.getClass().getResourceAsStream(path);
        if (in == null) {
            return;
        }
        DataInputStream data = new DataInputStream(in);
        try {
            count = data.readShort();
            labels = new String[count];
            for (int i = 0; i < count; ++i) {
                labels[i] = data.readUTF();
            }
            if (locale < 0 || locale >= count) {
                locale = 0;
            }
            for (int lang = 0; lang < count; ++lang) {
                int n = data.readShort();
                String[] strings = new String[n];
                for (int i = 0; i < n; ++i) {
                    strings[i] = data.readUTF();
                }
                if (lang == locale) {
                    table = strings;
                    break;
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                data.close();
            } catch (IOException e) {
            }
        }
    }

    public static String get(int id) {
        return id >= 0 && id < table.length && table[id] != null ? table[id] : "";
    }

    public static void save(DataOutputStream out) throws IOException {
        out.writeShort(locale);
    }
}
