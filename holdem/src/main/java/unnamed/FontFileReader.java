package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An image archive (.is): named sheets, each an image cut into frames (FontData). Written from its
 * callers; no part holds the class. The file is read with DataInputStream:
 * <pre>
 * byte  sheet count
 * per sheet: UTF name, UTF charset ("" for none), short frame count,
 *            frame count x 6 shorts (x, y, width, height, offset, ascent),
 *            int PNG length, PNG bytes
 * </pre>
 * A frame file (.frm, loadFrames) holds a short frame count and 6 shorts per frame; its frames cut
 * the archive's first image. A missing file gives an empty archive.
 */
public final class FontFileReader {

    /** The charset of the sheet loaded last; TextBundle takes it and clears it. */
    public static String pendingCharset;

    /** The frames set by loadFrames. */
    public FontData frames;

    private Vector names = new Vector();
    private Vector charsets = new Vector();
    private Vector sheets = new Vector();

    public FontFileReader(String path, boolean keep) {
        InputStream in = path.length() == 0 ? null : getClass().getResourceAsStream(path);
        if (in == null) return;
        try {
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                names.addElement(data.readUTF());
                charsets.addElement(data.readUTF());
                short[] rects = readRects(data);
                byte[] png = new byte[data.readInt()];
                data.readFully(png);
                Image image = png.length == 0 ? null : Image.createImage(png, 0, png.length);
                sheets.addElement(new FontData(image, rects));
                if (((String) charsets.lastElement()).length() > 0) pendingCharset = (String) charsets.lastElement();
            }
            data.close();
        } catch (Exception e) {
        }
    }

    private static short[] readRects(DataInputStream data) throws java.io.IOException {
        short[] rects = new short[data.readShort() * 6];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = data.readShort();
        }
        return rects;
    }

    /** The named sheet; an empty one when the archive has none of that name. */
    public final FontData loadSheet(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            pendingCharset = "";
            return new FontData(null, null);
        }
        pendingCharset = (String) charsets.elementAt(i);
        return (FontData) sheets.elementAt(i);
    }

    public final void loadFrames(String path) {
        Image image = sheets.isEmpty() ? null : ((FontData) sheets.elementAt(0)).image;
        short[] rects = null;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in != null) {
                DataInputStream data = new DataInputStream(in);
                rects = readRects(data);
                data.close();
            }
        } catch (Exception e) {
        }
        frames = new FontData(image, rects);
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
