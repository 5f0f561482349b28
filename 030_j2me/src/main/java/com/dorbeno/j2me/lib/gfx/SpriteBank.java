/*
 * Reads a binary sprite index resource into named FrameSet objects and loads their PNG images on
 * demand. The constructor opens bankName + ".idx", load parses frame-rectangle sets and optional
 * animation sets into the sets table, and the bank registers itself in a static list. prepareFrame
 * fills a set's image slot through getImage, which keeps a one-entry cache and falls back to
 * loadImage. loadImage first searches every registered bank for an image already loaded under that
 * file name before reading it as a resource. charBuffer is static, so all banks share it and each
 * constructor resets it.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteBank {

    /**
     * Frame sets keyed by the UTF strings in the index; a later set with the same key replaces the
     * earlier one.
     */
    private Hashtable sets = new Hashtable();
    private static Image lastImage = null;
    private static String lastName;
    /**
     * Every bank constructed so far, in order; findImage searches them in this order.
     */
    private static Vector banks = new Vector();

    /**
     * Characters from the per-frame shorts that are present when bank flag bit 1 is set, one char
     * per frame, in file order.
     */
    public static String charBuffer;
    public byte flags;

    /**
     * With no index resource, the bank stays empty but is still registered.
     */
    public SpriteBank(String bankName, boolean preloadAll) {

        charBuffer = "";

        InputStream is = null;

        if ((is = getClass().getResourceAsStream(bankName + ".idx")) != null)
            load(bankName, is, preloadAll);

        banks.addElement(this);
        Application.startLoading();
    }

    private void load(String bankName, InputStream is, boolean preloadAll) {

        int i;
        int j;
        DataInputStream dis = new DataInputStream(is);
        Application.loadingStep();
        short shortInt;
        short setCount;
        // bankName must contain a dot: the root drops the first character and everything from the
        // first dot on, so "/hero.spr" gives "hero". Without a dot, substring throws, and the
        // IOException handler below does not catch that.
        String fileRoot = bankName.substring(1, bankName.indexOf("."));

        try {
            // The header holds a short that is not kept, the bank flags byte, the slice size, and
            // then the total that bounds the loop below.
            shortInt = dis.readShort();
            flags = dis.readByte();

            // Size of slices
            short sliceSize = dis.readShort();

            byte fileSize;
            shortInt = dis.readShort();
            setCount = shortInt;
            short frameCount;
            short frameID;

            // the set counter advances once per frame read
            for (i = 0; i < setCount; ) {
                // Because i counts frames, the header value is a frame total: with 5, a set of 3
                // frames followed by a set of 2 ends the loop after two sets.
                shortInt = dis.readShort();
                frameCount = shortInt;
                String setKey = dis.readUTF();

                Object setObject = sets.get(setKey);

                FrameSet set = null;

                set = new FrameSet();
                sets.put(setKey, set);
                String fileName;
                set.init(flags, frameCount, sliceSize);
                byte flipFlags;
                short tmp;

                for (j = 0; j < frameCount; ++j) {
                    flipFlags = dis.readByte();
                    fileSize = dis.readByte();
                    tmp = -1;

                    // The image number becomes a two-digit file suffix: 7 gives "hero_07.png" and
                    // 12 gives "hero_12.png".
                    if (fileSize > 9) {
                        fileName = fileRoot + "_" + fileSize + ".png";
                    } else {
                        fileName = fileRoot + "_0" + fileSize + ".png";
                    }

                    set.addName(fileName);

                    // When the set keeps per-frame indices, each frame records which of the set's
                    // names its image comes from.
                    if (set.indices != null) {
                        set.indices[j] = (byte)(set.indexOf(fileName));
                    }

                    int x = 0;
                    int y = 0;
                    int w;
                    int h;
                    short expandLeft;
                    short expandTop;
                    short expandRight;
                    short expandBottom;

                    // Flag bit 4 selects a compact frame: byte width and height, three shorts
                    // skipped, and x and y left at 0. Otherwise x, y, width and height are read as
                    // shorts.
                    if ((flipFlags & 4) != 0) {
                        w = dis.readByte();
                        h = dis.readByte();

                        for (int k = 0; k < 3; ++k) {
                            shortInt = dis.readShort();
                        }
                    } else {
                        x = dis.readShort();
                        y = dis.readShort();
                        w = dis.readShort();
                        h = dis.readShort();
                    }

                    expandLeft = 0;
                    expandTop = 0;
                    expandRight = 0;
                    expandBottom = 0;

                    // Bits 1 and 2 add left/right and top/bottom expansion values, read in that
                    // order; absent ones stay 0.
                    if ((flipFlags & 1) != 0) {
                        expandLeft = dis.readShort();
                        expandRight = dis.readShort();
                    }

                    if ((flipFlags & 2) != 0) {
                        expandTop = dis.readShort();
                        expandBottom = dis.readShort();
                    }

                    // The character short follows the expansion values in the stream and is
                    // appended to charBuffer only after the frame is stored.
                    if ((flags & 1) != 0)
                        tmp = dis.readShort();

                    set.setFrame(j, x, y, w, h, expandLeft,
                            expandTop, expandRight, expandBottom);

                    // preloadAll loads each frame's image now instead of on its first
                    // prepareFrame.
                    if (preloadAll)
                        prepareFrame(set, j);

                    if ((flags & 1) != 0) {
                        charBuffer = charBuffer + (char)tmp;
                    }
                    ++i;
                }
            }

            // Bank flag bit 4 appends animation sets: each frame is four shorts with no
            // expansions, and i again counts frames against the total read here.
            if ((flags & 4) != 0) {

                // read optional animations
                frameCount = dis.readShort();

                // the animation counter advances once per frame read
                for (i = 0; i < frameCount; ) {
                    shortInt = dis.readShort();
                    frameID = shortInt;
                    String setKey = dis.readUTF();
                    Object setObject = sets.get(setKey);
                    FrameSet set = null;
                    set = new FrameSet();
                    sets.put(setKey, set);

                    set.init((byte)0, frameID, 1);

                    for (j = 0; j < frameID; ++j) {
                        short x = dis.readShort();
                        short y = dis.readShort();
                        short width = dis.readShort();
                        short height = dis.readShort();
                        set.setFrame(j, x, y, width, height, 0, 0, 0, 0);
                        ++i;
                    }
                }
            }

            // On IOException, the sets read so far remain and the stream is left open; the loading
            // step below runs either way.
            dis.close();
        }
        catch (IOException ioe) {

        }

        Application.loadingStep();
    }

    /**
     * Returns an image already held by any bank, otherwise loads the resource; any failure returns
     * null.
     */
    public static final Image loadImage(String img) {

        Image image;

        if ((image = findImage(img)) != null)
            return image;

        Application.startLoading();
        Application.loadingStep();

        try {

            image = Image.createImage(img);
            Application.loadingStep();
            return image;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns null when no set has that key.
     */
    public final FrameSet getSet(String name) {

        return (FrameSet)sets.get(name);
    }

    /**
     * One-entry cache: a repeat request for the same name returns the stored image without any
     * search. After a failed load, lastImage is null, so the next call retries. Names are passed
     * without the leading slash.
     */
    public static final Image getImage(String s) {

        if (lastImage == null || lastName.compareTo(s) != 0) {
            lastImage = null;
            lastImage = loadImage("/" + s);

            if (s.startsWith("deer"))
                new StringBuffer().append("loaded ").append(s);

            lastName = s;
        }

        return lastImage;
    }

    public static final void prepareFrame(FrameSet set, int frame) {

        // Frames without an index table all use image slot 0.
        byte imageNum = set.indices != null ? set.indices[frame] : (byte)0;

        // Loads only into an empty slot, so repeated calls for a prepared frame cost one array
        // check.
        if (set.images[imageNum] == null) {
            String name = (String)set.names.elementAt(imageNum);
            set.images[imageNum] = getImage(name);
        }
    }

    public final void releaseAll() {

        Enumeration e = sets.elements();

        while (e.hasMoreElements()) {
            FrameSet set;
            (set = (FrameSet)e.nextElement()).releaseAll();
        }
    }

    public final void reloadAll() {

        Enumeration e = sets.elements();

        while (e.hasMoreElements()) {
            FrameSet set;
            (set = (FrameSet)e.nextElement()).reloadAll();
        }
    }

    public static final Image findImage(String file) {

        Image image;

        for (int i = 0; i < banks.size(); ++i) {

            if ((image = ((SpriteBank)banks.elementAt(i)).findImageInBank(file)) != null) {
                return (image);
            }
        }

        return (null);
    }

    /**
     * Matches only images already loaded; stored names lack the leading slash that file carries,
     * so one is added before comparing. Hashtable enumeration order decides which set is checked
     * first.
     */
    public final Image findImageInBank(String file) {

        String name;
        FrameSet set;
        Enumeration e = sets.elements();

        while (e.hasMoreElements()) {

            set = (FrameSet)e.nextElement();

            for (int i = 0; i < set.names.size(); ++i) {

                name = (String)set.names.elementAt(i);

                if (set.images[i] != null &&
                        file.equals("/" + name)) {
                    return (set.images[i]);
                }
            }
        }

        return (null);
    }
}
