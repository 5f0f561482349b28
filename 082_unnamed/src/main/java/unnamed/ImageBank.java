/*
 * Loads sprite-sheet indexes from .idx resources into named ImageGroups and shares decoded PNGs
 * between all banks. The constructor parses the index, optionally loading each frame's image at
 * once. It then registers the bank in a static list that findImage searches, so a file already
 * held by any group is reused rather than decoded again. cacheImage fills a group's image slot on
 * demand through loadCached, which remembers only the most recent image. When an index's flags
 * have bit 1 set, its glyph characters are collected into the static glyphText.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageBank {
    /**
     * Characters of the frames of the latest index with flag bit 1 set, in frame order; every
     * constructor empties it first.
     */
    public static String glyphText;
    public byte flags;
    /**
     * Maps a group name to its ImageGroup; a name repeated in an index replaces the earlier group.
     */
    private Hashtable groups = new Hashtable<>();
    /**
     * One-entry cache used by loadCached, keyed by lastName.
     */
    private static Image lastImage = null;
    private static String lastName;
    /**
     * Every bank ever constructed, in creation order; findImage searches them in that order.
     */
    private static Vector instances = new Vector<>();

    public ImageBank(String baseName, boolean eagerLoad) {
        glyphText = "";
        InputStream is = null;
        // If the index resource is missing, the bank has no groups but is still registered.
        if ((is = getClass().getResourceAsStream(new StringBuffer().append(baseName).append(".idx").toString())) != null) {
            loadIndex(baseName, is, eagerLoad);
        }
        instances.addElement(this);
        Application.o();
    }

    private void loadIndex(String s, InputStream inputStream, boolean preload) {
        DataInputStream input = new DataInputStream(inputStream);
        Application.i();
        // baseName must contain a dot after its first character, or substring throws. The media
        // prefix is the text between the first character and the first dot, so a name of the form
        // /font.x gives font.
        String mediaPath = s.substring(1, s.indexOf("."));
        // Any IOException ends parsing silently, and the groups and frames stored so far stay in
        // the bank.
        try {
            // The first header short is read and discarded; then come the flags, a width shared by
            // every group and the total frame count.
            input.readShort();
            flags = input.readByte();
            short groupWidth = input.readShort();
            short frameTotal = input.readShort();
            // Frames are counted across all groups until the total is reached
            int framesRead = 0;
            // frameTotal counts frames across all groups, so groups are read until the frames seen
            // reach it.
            while (framesRead < frameTotal) {
                short frameCount = input.readShort();
                String groupName = input.readUTF();
                groups.get(groupName);
                Object o = null;
                ImageGroup group = new ImageGroup();
                groups.put(groupName, group);
                group.init(flags, frameCount, groupWidth);
                for (int f = 0; f < frameCount; f++) {
                    short ascii = input.readShort();
                    short imageNum = input.readShort();
                    String imgPath = null;
                    // Image numbers below 10 are padded to two digits: number 3 gives
                    // prefix_03.png and number 12 gives prefix_12.png.
                    if (imageNum > 9) {
                        imgPath = new StringBuffer().append(mediaPath).append("_").append(imageNum).append(".png").toString();
                    } else {
                        imgPath = new StringBuffer().append(mediaPath).append("_0").append(imageNum).append(".png").toString();
                    }
                    group.addPath(imgPath);
                    if (group.indexMap != null) {
                        // The map stores the slot of this frame's file in the group's path list,
                        // so frames that share a PNG share one image slot.
                        group.indexMap[f] = (byte) group.indexOf(imgPath);
                    }
                    short x = input.readShort();
                    short y = input.readShort();
                    short w = input.readShort();
                    short h = input.readShort();
                    short x2 = 0;
                    short y2 = 0;
                    short w2 = 0;
                    short h2 = 0;
                    // Flag bit 2 adds a second rectangle per frame; without it the second
                    // rectangle is all zeros.
                    if ((flags & 2) != 0) {
                        x2 = input.readShort();
                        y2 = input.readShort();
                        w2 = input.readShort();
                        h2 = input.readShort();
                    }
                    group.setFrame(f, x, y, w, h, x2, y2, w2, h2);
                    if (preload) {
                        cacheImage(group, f);
                    }
                    if ((flags & 1) != 0) {
                        // A frame's ascii code becomes a character here only when flag bit 1 is
                        // set.
                        glyphText = new StringBuffer().append(glyphText).append((char) ascii).toString();
                    }
                    framesRead++;
                }
            }
            input.close();
        } catch (IOException e) {
        }
        Application.i();
    }

    public static final Image loadImage(String s) {
        // An image already loaded by any bank is returned without decoding the file again; null
        // comes back when createImage fails.
        Image i = findImage(s);
        if (i != null) {
            return i;
        }
        Application.o();
        Application.i();
        try {
            System.out.println(new StringBuffer().append("Loading PNG ").append(s).toString());
            Image img = Image.createImage(s);
            return img;
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("** Failed loading PNG ").append(s).append(" **").toString());
            return null;
        }
    }

    public final ImageGroup getGroup(String s) {
        return (ImageGroup) groups.get(s);
    }

    public static final Image loadCached(String s) {
        // Only the last requested name is remembered, so asking for a different file drops it. A
        // failed load leaves lastImage null, so the next call tries again. The leading slash is
        // added here, matching the form findCachedImage compares against.
        if (lastImage == null || lastName.compareTo(s) != 0) {
            lastImage = null;
            lastImage = loadImage(new StringBuffer().append("/").append(s).toString());
            lastName = s;
        }
        return lastImage;
    }

    public static final void cacheImage(ImageGroup ig, int frameNumber) {
        // Without an index map every frame uses image slot 0; the file is loaded only while that
        // slot is still empty.
        byte imageIndex = 0;
        if (ig.indexMap != null) {
            imageIndex = ig.indexMap[frameNumber];
        }
        if (ig.images[imageIndex] == null) {
            String nextFileName = (String) ig.paths.elementAt(imageIndex);
            ig.images[imageIndex] = loadCached(nextFileName);
        }
    }

    public final void clearAll() {
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            ImageGroup ig = (ImageGroup) e.nextElement();
            ig.clear();
        }
    }

    public final void loadAll() {
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            ImageGroup ig = (ImageGroup) e.nextElement();
            ig.load();
        }
    }

    public static final Image findImage(String path) {
        int i = 0;
        while (i < instances.size()) {
            ImageBank bank = (ImageBank) instances.elementAt(i);
            Image cachedImage = bank.findCachedImage(path);
            if (cachedImage != null) {
                return cachedImage;
            }
            i++;
        }
        return null;
    }

    public final Image findCachedImage(String path) {
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            ImageGroup group = (ImageGroup) e.nextElement();
            for (int imgIndex = 0; imgIndex < group.paths.size(); imgIndex++) {
                String imgName = (String) group.paths.elementAt(imgIndex);
                // Only loaded slots can match, and the stored names lack the leading slash that
                // path carries.
                if (group.images[imgIndex] != null && path.equals(new StringBuffer().append("/").append(imgName).toString())) {
                    System.out.println(new StringBuffer().append("found image ").append(path).append(" in cache. matched:").append(imgName).toString());
                    return group.images[imgIndex];
                }
            }
        }
        return null;
    }
}
