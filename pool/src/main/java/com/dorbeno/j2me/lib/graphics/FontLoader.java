/*
 * Reads a sprite bank from a binary ".idx" resource into a table of named ClipState sheets and
 * adds each constructed bank to a static list. findImage searches the loaded images of all
 * registered banks before it loads a PNG from resources, so banks and ClipState.load share Image
 * objects by file name. In banks with flag value 1, the character code of each frame is appended
 * in read order to the static text, which gives the character set of a bitmap font. releaseAll and
 * loadAll drop and restore a bank's images while its frame data stays.
 */
package com.dorbeno.j2me.lib.graphics;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FontLoader {
    /**
     * Maps sheet name to ClipState; a repeated name replaces the earlier sheet.
     */
    private Hashtable sheets;
    /**
     * Last image loaded during preloading, kept with its file name so consecutive frames from the
     * same PNG reuse one load.
     */
    private static Image lastImage;
    private static String lastPath;
    /**
     * Static and cleared by each constructor, so it holds only the characters read by the most
     * recently constructed bank.
     */
    public static String text;
    private byte flags;
    /**
     * Banks in construction order; findImage searches them in this order.
     */
    private static Vector allBanks = new Vector();

    static {
        lastImage = null;
    }

    public FontLoader(String str, boolean preload) {
        text = "";
        sheets = new Hashtable();
        // The resource name is the given path plus ".idx"; when it is missing, the bank stays
        // empty but is still registered.
        InputStream stream = getClass().getResourceAsStream(str + ".idx");
        if (stream != null) {
            readIndex(str, stream, preload);
        }
        allBanks.addElement(this);
        Application.collectGarbage();
    }

    private void readIndex(String str, InputStream inStream, boolean preload) {
        String fileName;
        DataInputStream dataInputStream = new DataInputStream(inStream);
        Application.reportMemory();
        // str must start with a one-character prefix such as "/" and must contain a ".", or
        // substring throws; for "/ball.x" the base name is "ball".
        String baseName = str.substring(1, str.indexOf("."));
        try {
            // The leading short is read and ignored.
            dataInputStream.readShort();
            this.flags = dataInputStream.readByte();
            short imageCount = dataInputStream.readShort();
            // Total frames across all sheets: the outer loop counts frames, not sheets, and stops
            // once it has read this many.
            short totalFrames = dataInputStream.readShort();
            int i = 0;
            while (i < totalFrames) {
                short frameCount = dataInputStream.readShort();
                String name = dataInputStream.readUTF();
                ClipState sheet = (ClipState) this.sheets.get(name);
                sheet = new ClipState();
                this.sheets.put(name, sheet);
                // Each sheet gets the bank's layout flags and one image slot for each image in the
                // bank.
                sheet.init(this.flags, frameCount, imageCount);
                short nextFrame = 0;
                while (true) {
                    short frame = nextFrame;
                    if (frame >= sheet.frameCount) {
                        break;
                    }
                    byte frameFlags = dataInputStream.readByte();
                    byte imageNumber = dataInputStream.readByte();
                    int charCode = -1;
                    // Image numbers are padded to two digits: 3 gives "ball_03.png" and 12 gives
                    // "ball_12.png".
                    if (imageNumber > 9) {
                        fileName = baseName + "_" + ((int) imageNumber) + ".png";
                    } else {
                        fileName = baseName + "_0" + ((int) imageNumber) + ".png";
                    }
                    // Each file is registered once per sheet, and its index in names is the image
                    // slot that the frame uses.
                    sheet.addName(fileName);
                    if (sheet.imageIndices != null) {
                        sheet.imageIndices[frame] = (byte) sheet.findName(fileName);
                    }
                    short srcX = 0;
                    short srcY = 0;
                    short width;
                    short height;
                    if ((frameFlags & 4) != 0) { // compact: byte-sized width and height, three skipped shorts
                        width = (short) dataInputStream.readByte();
                        height = (short) dataInputStream.readByte();
                        for (int i2 = 0; i2 < 3; i2++) {
                            dataInputStream.readShort();
                        }
                    } else {
                        srcX = dataInputStream.readShort();
                        srcY = dataInputStream.readShort();
                        width = dataInputStream.readShort();
                        height = dataInputStream.readShort();
                    }
                    short offsetX = 0;
                    short offsetY = 0;
                    short origWidth = 0;
                    short origHeight = 0;
                    // Optional fields follow in a fixed order: x offset with original width, then
                    // y offset with original height, then the character code. Reading them in any
                    // other order would misread the rest of the file.
                    if ((frameFlags & 1) != 0) {
                        offsetX = dataInputStream.readShort();
                        origWidth = dataInputStream.readShort();
                    }
                    if ((frameFlags & 2) != 0) {
                        offsetY = dataInputStream.readShort();
                        origHeight = dataInputStream.readShort();
                    }
                    if ((this.flags & 1) != 0) { // one character code per frame
                        charCode = dataInputStream.readShort();
                    }
                    // In the eight-short layout, width and height become the crop size and the
                    // offsets go to slots 4 and 5.
                    sheet.setFrame(frame, srcX, srcY, width, height, offsetX, offsetY, origWidth, origHeight);
                    if (preload) {
                        byte imageIndex = sheet.imageIndices != null ? sheet.imageIndices[frame] : (byte) 0;
                        if (sheet.images[imageIndex] == null) {
                            String imageName = (String) sheet.names.elementAt(imageIndex);
                            Image[] clipImages = sheet.images;
                            // lastImage is tested first, so lastPath is not compared while it is
                            // still unset.
                            if (lastImage == null || lastPath.compareTo(imageName) != 0) {
                                lastImage = null;
                                lastImage = findImage("/" + imageName);
                                lastPath = imageName;
                            }
                            clipImages[imageIndex] = lastImage;
                        }
                    }
                    if ((this.flags & 1) != 0) {
                        text += (char) charCode;
                    }
                    // Counts frames across all sheets, to match totalFrames.
                    i++;
                    nextFrame = (short) (frame + 1);
                }
            }
            // Tag section: extra sheets with one image slot, four shorts per frame (srcX, srcY,
            // width, height) and no file names, so their images stay empty.
            if ((this.flags & 4) != 0) {
                short tagCount = dataInputStream.readShort();
                int tagIndex = 0;
                while (tagIndex < tagCount) {
                    short frameCount = dataInputStream.readShort();
                    String tagName = dataInputStream.readUTF();
                    ClipState sheet = (ClipState) this.sheets.get(tagName);
                    sheet = new ClipState();
                    this.sheets.put(tagName, sheet);
                    sheet.init((byte) 0, frameCount, 1);
                    for (int frame = 0; frame < sheet.frameCount; frame++) {
                        sheet.setFrame(frame, dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort(), 0, 0, 0, 0);
                        // tagIndex advances once per frame, so the section ends after the sheet in
                        // which the running frame total reaches tagCount.
                        tagIndex++;
                    }
                }
            }
            dataInputStream.close();
        } catch (IOException e) {
        }
        Application.reportMemory();
    }

    /**
     * The count includes tag sheets.
     */
    public final int getSheetCount() {
        return this.sheets.size();
    }

    /**
     * Looks for an already loaded image by its slash-prefixed path, scanning banks in construction
     * order and each bank's sheets in Hashtable order. Only non-null slots match, so released
     * images are not found. Without a match it collects garbage, loads the PNG, and returns null
     * if loading fails.
     */
    public static Image findImage(String str) {
        FontLoader fontLoader;
        Image image;
        String path = str;
        int i = 0;
        Image found;
        while (true) {
            if (i >= allBanks.size()) {
                found = null;
                break;
            }
            fontLoader = (FontLoader) allBanks.elementAt(i);
            String target = path;
            FontLoader bank = fontLoader;
            Enumeration sheetElements = fontLoader.sheets.elements();
            search:
            while (true) {
                if (!sheetElements.hasMoreElements()) {
                    image = null;
                    break;
                }
                ClipState clipState = (ClipState) sheetElements.nextElement();
                int nameIndex = 0;
                while (true) {
                    if (nameIndex >= clipState.names.size()) {
                        // No match in this sheet, so the search moves to the next sheet.
                        continue search;
                    }
                    String name = (String) clipState.names.elementAt(nameIndex);
                    // images is indexed in parallel with names.
                    if (clipState.images[nameIndex] != null && target.equals("/" + name)) {
                        image = clipState.images[nameIndex];
                        break;
                    }
                    nameIndex++;
                }
                break;
            }
            Image bankImage = image;
            if (image != null) {
                found = bankImage;
                break;
            }
            i++;
        }
        Image cached = found;
        if (found != null) {
            return cached;
        }
        // Frees memory before a new image is allocated.
        Application.collectGarbage();
        Application.reportMemory();
        try {
            System.out.println("Loading PNG " + str);
            Image loaded = Image.createImage(str);
            Application.reportMemory();
            return loaded;
        } catch (Exception e) {
            System.out.println("** Failed loading PNG " + str + " **");
            return null;
        }
    }

    public final ClipState getSheet(String str) {
        return (ClipState) this.sheets.get(str);
    }

    /**
     * Frame data stays, so loadAll can restore the images later.
     */
    public final void releaseAll() {
        Enumeration elements = this.sheets.elements();
        while (elements.hasMoreElements()) {
            ClipState clipState = (ClipState) elements.nextElement();
            clipState.releaseImages();
        }
    }

    /**
     * Each sheet reloads its empty image slots by name through findImage.
     */
    public final void loadAll() {
        Enumeration elements = this.sheets.elements();
        while (elements.hasMoreElements()) {
            ClipState clipState = (ClipState) elements.nextElement();
            clipState.loadImages();
        }
    }
}
