/*
 * Parses a text atlas resource into named SpriteSheet objects and loads the images they reference.
 * The constructor reads each newline-terminated line, groups lines by sheet name, sizes each
 * sheet's arrays in a second pass, and fills regions and, when asked, images in a third pass.
 * Loaders that read their resource join a static list, and loadImage searches that list first, so
 * an image any sheet already holds is reused instead of decoded again. releaseAll and loadAll drop
 * and restore images per sheet while the parsed regions stay.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AtlasLoader {
    /**
     * Sheet name to SpriteSheet; empty when the resource is missing.
     */
    private Hashtable sheets;
    /**
     * lastImage and lastName cache the most recently decoded image during one constructor run, so
     * consecutive lines naming the same image skip a second load.
     */
    private static Image lastImage = null;
    private static String lastName;
    /**
     * Loaders that read their resource, in construction order; loadImage searches them all.
     */
    private static Vector loaders = new Vector();
    private String lines[] = null;
    private static String accumulated;

    // Each line has the form <image>/<sheet>_<code>:x,y,w,h
    public AtlasLoader(String path, boolean loadImages, boolean useScaleDouble) {
        // Example line pool.png/ball_065:0,0,16,16 gives sheet ball, image pool.png and region x
        // 0, y 0, w 16, h 16. A missing resource returns with no sheets, and the loader is not
        // registered.
        sheets = new Hashtable();
        accumulated = null;
        InputStream stream;
        if ((stream = getClass().getResourceAsStream(path)) == null) {
            return;
        }
        InputStreamReader reader = new InputStreamReader(stream);
        char buffer[] = null;
        int bytesRead = 0;
        int totalRead = 0;
        try {
            // The character buffer is sized from available(); when that is zero the constructor
            // returns early, and the finally block still closes the stream.
            if ((totalRead = stream.available()) == 0) {
                return;
            }
            buffer = new char[totalRead];
            bytesRead = reader.read(buffer, 0, totalRead);
        }
        catch (IOException ex) {
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException ex) {
            }
        }
        // Only text ended by a newline becomes a line, so anything after the last newline is
        // dropped; an IOException leaves bytesRead at zero and so gives no lines.
        int lineCount = 0;
        int startIndex = 0;
        int pos = 0;
        for (int i = 0; i < bytesRead; i++) {
            if (buffer[i] == '\n') {
                lineCount++;
            }
        }
        lines = new String[lineCount];
        for (int i = 0; i < bytesRead; i++) {
            if (buffer[i] == '\n') {
                lines[startIndex] = new String(buffer, pos, i - pos);
                startIndex++;
                pos = i + 1;
            }
        }
        // Keeps sheet names in first-seen order, since enumerating the Hashtable gives no order;
        // each sheet collects its distinct image names through addName and counts its frames.
        Vector spriteSheetNames = new Vector();
        for (int i = 0; i < lineCount; i++) {
            String name = extractName(lines[i]);
            SpriteSheet spritesheet;
            if ((spritesheet = (SpriteSheet)sheets.get(name)) == null) {
                spritesheet = new SpriteSheet();
                spritesheet.count = 0;
                spritesheet.cursor = 0;
                sheets.put(name, spritesheet);
                spriteSheetNames.addElement(new String(name));
            }
            spritesheet.addName(extractPrefix(lines[i]));
            spritesheet.count++;
        }
        for (int i = 0; i < spriteSheetNames.size(); i++) {
            String name = (String)spriteSheetNames.elementAt(i);
            SpriteSheet spritesheet;
            spritesheet = (SpriteSheet)sheets.get(name);
            // Four shorts per frame: x, y, w, h. imageIndex exists only when a sheet spans several
            // images; with one image, every frame uses images[0].
            spritesheet.regions = new short[spritesheet.count << 2];
            if (spritesheet.names.size() > 1) {
                spritesheet.imageIndex = new byte[spritesheet.count];
            }
            spritesheet.images = new Image[spritesheet.names.size()];
        }
        // Registered before images load, so loadImage can already find images attached by earlier
        // lines of this loader.
        loaders.addElement(this);
        for (int i = 0; i < lineCount; i++) {
            String s = lines[i];
            String name = extractName(s);
            String imageName = extractPrefix(s);
            int delimiter = s.indexOf('_', s.indexOf('/'));
            int colon = s.indexOf(':');
            int ss = s.indexOf(',', colon + 1);
            int xs = s.indexOf(',', ss + 1);
            int ys = s.indexOf(',', xs + 1);
            int eos = s.length();

            // The fields after the colon are split at the three commas; a malformed number throws
            // NumberFormatException out of the constructor after this loader is registered.
            int x = Integer.parseInt(s.substring(colon + 1, ss));
            int y = Integer.parseInt(s.substring(ss + 1, xs));
            int w = Integer.parseInt(s.substring(xs + 1, ys));
            int h = Integer.parseInt(s.substring(ys + 1, eos));
            SpriteSheet spritesheet = (SpriteSheet)sheets.get(name);
            if (spritesheet.imageIndex != null) {
                spritesheet.imageIndex[spritesheet.cursor] = (byte)spritesheet.findName(imageName);
            }
            // cursor is the sheet's next free frame slot and ends equal to count.
            spritesheet.setRegion(spritesheet.cursor, x, y, w, h);
            if (loadImages) {
                int idx = spritesheet.cursor;
                byte ivalue = spritesheet.imageIndex == null ? 0 : spritesheet.imageIndex[idx];
                if (spritesheet.images[ivalue] == null) {
                    String sheetName = (String)spritesheet.names.elementAt(ivalue);
                    Image images[] = spritesheet.images;
                    if (lastImage == null || lastName.compareTo(sheetName) != 0) {
                        // Drops the old image before decoding the next one, so both are not held
                        // at once.
                        lastImage = null;
                        lastImage = loadImage("/" + sheetName);
                        lastName = sheetName;
                    }
                    images[ivalue] = lastImage;
                }
            }
            if (accumulated != null) {
                String numStr = s.substring(delimiter + 1, colon);
                int charCode = Integer.parseInt(numStr.substring(0, 3));
                accumulated = accumulated + (char)charCode;
            }
            spritesheet.cursor++;
            // Each line, and after the loop the array and the cached image, are released once
            // parsed.
            lines[i] = null;
        }
        lines = null;
        lastImage = null;
        Cache.freeMemory();
    }

    /**
     * Searches every registered loader's sheets for a loaded image whose name, with a leading
     * slash, equals path, and returns the first match. Otherwise it calls Cache.freeMemory and
     * decodes the resource; a failed load prints a message and returns null.
     */
    public static Image loadImage(String path) {
        int i = 0;
        do {
            if (i >= loaders.size()) {
                break;
            }
            AtlasLoader spriteFile = (AtlasLoader)loaders.elementAt(i);
            Enumeration enumeration = spriteFile.sheets.elements();
            Image img = null;
            search:
            do {
                if (!enumeration.hasMoreElements()) {
                    break;
                }
                SpriteSheet spritesheet = (SpriteSheet)enumeration.nextElement();
                for (int j = 0; j < spritesheet.names.size(); j++) {
                    String name = (String)spritesheet.names.elementAt(j);
                    if (spritesheet.images[j] == null || !path.equals("/" + name)) {
                        continue;
                    }
                    img = spritesheet.images[j];
                    break search;
                }

            } while (true);
            if (img != null) {
                return img;
            }
            i++;
        } while (true);
        Cache.freeMemory();
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (IOException ex) {
            System.out.println("** Failed loading PNG " + path + " **");
        }
        return image;
    }

    public final SpriteSheet getSheet(String name) {
        return (SpriteSheet)sheets.get(name);
    }

    /**
     * Text between the first slash and the next underscore after it: pool.png/ball_065:... gives
     * ball.
     */
    private static String extractName(String fullName) {
        int drawIdx = fullName.indexOf('/');
        int endPos = fullName.indexOf('_', drawIdx);
        return new String(fullName.substring(drawIdx + 1, endPos));
    }

    /**
     * Text before the first slash: the image resource name without its leading slash.
     */
    private static String extractPrefix(String fullName) {
        int firstSlash = fullName.indexOf('/', 0);
        return new String(fullName.substring(0, firstSlash));
    }

    public final void releaseAll() {
        for (Enumeration e = sheets.elements(); e.hasMoreElements();) {
            SpriteSheet spritesheet = (SpriteSheet)e.nextElement();
            spritesheet.releaseImages();
        }

    }

    /**
     * Reloads only images that are null; loadImage may return an image that another loader still
     * holds.
     */
    public final void loadAll() {
        for (Enumeration e = sheets.elements(); e.hasMoreElements();) {
            SpriteSheet spritesheet = (SpriteSheet)e.nextElement();
            spritesheet.loadImages();
        }
    }
}
