/*
 * Reads a sprite's binary data resource and a text resource that describes a tree of scene nodes.
 * load reads, in a fixed order, a title, an image name, a table of frames made of parallel arrays,
 * and an int value table. loadEntries splits the text into lines and strips comments from them. It
 * takes the first nonzero number as the node count and passes each later line to parseEntry, which
 * builds nodes and links each child to an earlier parent. The two loaders write separate fields of
 * the object, so either can run first.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class SpriteDataLoader {
    String title;
    String imageName;
    SpriteData[] frames;
    int[] values;
    SceneNode[] sprites;
    /**
     * Indices into sprites of the top-level nodes, in ascending order, filled at the end of
     * loadEntries.
     */
    int[] visibleIndices;
    private Vector lines;
    private int entryCount;
    /**
     * Bit n is set when sprites[n] is a top-level node; only bits 0..31 are read back, so later
     * top-level nodes never reach visibleIndices.
     */
    private int flagBits;
    private int entryIndex;

    SpriteDataLoader() {
        super();
        this.lines = new Vector();
        this.entryCount = 0;
        this.flagBits = 0;
    }

    /**
     * Any IOException ends reading quietly, and fields already read keep their values; the stream
     * is closed in every case.
     */
    public final void load(final String s) {
        final InputStream resourceAsStream = Application.instance.getClass().getResourceAsStream("/" + s);
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            this.title = dataInputStream.readUTF();
            this.imageName = dataInputStream.readUTF();
            // The frame count is a signed byte, so a file can describe at most 127 frames.
            this.frames = new SpriteData[dataInputStream.readByte()];
            for (int i = 0; i < this.frames.length; i++) {
                final SpriteData spriteData;
                this.frames[i] = (spriteData = new SpriteData(this));
                // Each frame's leading string is read and thrown away; it must still be consumed
                // to keep the later reads aligned.
                dataInputStream.readUTF();
                short count;
                // One short count sizes all three tables, but the stream holds byteTableA first,
                // then shortTable, then byteTableB, so the read order below must match the file
                // layout.
                spriteData.shortTable = new short[(count = dataInputStream.readShort())];
                spriteData.byteTableA = new byte[count];
                spriteData.byteTableB = new byte[count];
                for (int j = 0; j < spriteData.byteTableA.length; j++) {
                    spriteData.byteTableA[j] = dataInputStream.readByte();
                }
                for (int k = 0; k < spriteData.shortTable.length; k++) {
                    spriteData.shortTable[k] = dataInputStream.readShort();
                }
                for (int l = 0; l < spriteData.byteTableB.length; l++) {
                    spriteData.byteTableB[l] = dataInputStream.readByte();
                }
                spriteData.count = dataInputStream.readByte();
                spriteData.flags = dataInputStream.readByte();
            }
            // The value table is prefixed by its own signed short count and holds 4-byte ints.
            this.values = new int[dataInputStream.readShort()];
            for (int n = 0; n < this.values.length; n++) {
                this.values[n] = dataInputStream.readInt();
            }
        } catch (IOException ex) {
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException ex) {
            }
        }
    }

    public final void loadEntries(final String s) {
        // The resource bytes are turned into text with the platform's default charset.
        final String text = new String(Application.readResource("/" + s));
        try {
            int i = 0;
            int j;
            // Only text that ends in "\n" becomes a line, so a last line with no trailing newline
            // is not kept.
            while ((j = text.indexOf("\n", i)) != -1) {
                final String line = new String(text.toCharArray(), i, j - i);
                this.lines.addElement(line.trim());
                i = j + 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // the first non-empty line holds the node count, the rest describe nodes
        boolean expectCount = true;
        this.entryIndex = 0;
        for (int k = 0; k < this.lines.size(); ++k) {
            try {
                String line = (String) this.lines.elementAt(k);
                int commentIndex;
                // Everything from "//" onward is dropped; a line that starts with "//" becomes
                // empty and is skipped.
                if ((commentIndex = line.indexOf("//")) != -1) {
                    if (commentIndex == 0) {
                        line = "";
                    } else {
                        line = line.substring(0, commentIndex).trim();
                    }
                }
                if (line.length() != 0) {
                    if (expectCount) {
                        int count;
                        // A count of 0 is skipped, and the next line is read as the count again;
                        // for example "0" then "3" gives 3 nodes.
                        if ((count = Integer.parseInt(line)) != 0) {
                            this.sprites = new SceneNode[count];
                            expectCount = false;
                        }
                    } else {
                        this.parseEntry(line);
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        // Example: root A, then child B of A, then root C gives flagBits 0b101 and entryCount 2,
        // so visibleIndices is {0, 2}.
        this.visibleIndices = new int[this.entryCount];
        int n9 = 0;
        for (int n10 = 0; n10 < this.entryIndex && n10 < 32; ++n10) {
            if ((this.flagBits & 1 << n10) != 0x0) {
                this.visibleIndices[n9++] = n10;
            }
        }
        // The raw lines are needed only during this call and are cleared once parsing ends.
        this.lines.removeAllElements();
    }

    // "name:value" adds a top-level node, "parent:name:value" attaches a child node
    private void parseEntry(final String s) {
        final String[] parts;
        if ((parts = split(s, ":")) != null) {
            if (parts.length == 2) {
                final String name = parts[0].trim();
                final int value = Integer.parseInt(parts[1].trim());
                this.sprites[this.entryIndex] = new SceneNode(name, value);
                this.flagBits |= 1 << this.entryIndex;
                ++this.entryIndex;
                ++this.entryCount;
                return;
            }
            if (parts.length == 3) {
                final String parentName = parts[0].trim();
                final String name = parts[1].trim();
                final int value = Integer.parseInt(parts[2].trim());
                this.sprites[this.entryIndex] = new SceneNode(name, value);
                // Only earlier nodes are searched, so a parent must appear before its children.
                // Every earlier node with a matching name gets the child in its first free slot,
                // and the child's parent ends as the last match. If the children array is full,
                // the child is not attached.
                for (int l = 0; l < this.entryIndex; ++l) {
                    if (this.sprites[l].name.equals(parentName)) {
                        for (int n8 = 0; n8 < this.sprites[l].children.length; ++n8) {
                            if (this.sprites[l].children[n8] == null) {
                                this.sprites[l].children[n8] = this.sprites[this.entryIndex];
                                this.sprites[this.entryIndex].parent = this.sprites[l];
                                break;
                            }
                        }
                    }
                }
                // A child takes a slot in sprites but does not raise entryCount or set a flag bit;
                // lines with other field counts are ignored.
                ++this.entryIndex;
            }
        }
    }

    /**
     * A first pass counts separators to size the array and a second pass cuts the parts: "a:b:c"
     * has 2 separators and gives 3 parts, and "a::" gives {"a", "", ""}. Any exception returns
     * null, and parseEntry then ignores the line.
     */
    private static String[] split(final String s, final String separator) {
        try {
            int count = 0;
            int index = s.indexOf(separator, 0);
            while (index != -1) {
                index = s.indexOf(separator, index + separator.length());
                count++;
            }
            final String[] parts = new String[count + 1];
            int start = 0;
            int part = 0;
            int next = s.indexOf(separator, 0);
            while (next != -1) {
                parts[part] = s.substring(start, next);
                start = next + separator.length();
                next = s.indexOf(separator, start);
                part++;
            }
            parts[part] = s.substring(start, s.length());
            return parts;
        } catch (Exception ex) {
            return null;
        }
    }

}
