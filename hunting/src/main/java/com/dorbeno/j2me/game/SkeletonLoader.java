package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BoneAnimation;
import com.dorbeno.j2me.lib.gfx.SkeletonBone;
import com.dorbeno.j2me.lib.sys.Application;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Skeleton script parser
 */
final class SkeletonLoader {
    BoneAnimation[] animations;

    byte[] boneKinds;

    short[] boneXs;

    short[] boneYs;

    short[] boneZs;

    String skeletonName;

    SkeletonBone[] bones;

    /** Indices of the top level bones */
    int[] activeBones;

    private Vector lines;

    private int activeCount;

    private int activeMask;

    private int boneTotal;

    SkeletonLoader() {
        lines = new Vector();
        activeCount = 0;
        activeMask = 0;
    }

    public final void readBinary(String filename) {
        // The leading slash makes the name relative to the root of the application's resources.
        InputStream is = Application.instance.getClass().getResourceAsStream("/" + filename);
        DataInputStream stream = new DataInputStream(is);

        try {

            /* Skip the header string, then read the skeleton file name */
            stream.readUTF();
            skeletonName = stream.readUTF();

            /* Read animation lines / frames */
            animations = new BoneAnimation[stream.readByte()];
            for (int i = 0; i < animations.length; i++) {
                BoneAnimation anim = new BoneAnimation(this);
                animations[i] = anim;
                anim.name = stream.readUTF();

                /* Key frame count/index */
                short frameCount = stream.readShort();
                anim.frameOffsets = new short[frameCount];
                anim.frameBoneCounts = new byte[frameCount];
                anim.frameEvents = new byte[frameCount];

                /* Bone count of each frame */
                for (int j = 0; j < anim.frameBoneCounts.length; j++)
                    anim.frameBoneCounts[j] = stream.readByte();

                /* Bone data offset of each frame */
                for (int j = 0; j < anim.frameOffsets.length; j++)
                    anim.frameOffsets[j] = stream.readShort();

                /* Event code of each frame */
                for (int j = 0; j < anim.frameEvents.length; j++)
                    anim.frameEvents[j] = stream.readByte();

                /* Playback speed */
                anim.speed = (short) stream.readByte();

                /* Playback flags, bit 0 = looping */
                anim.flags = stream.readByte();
            }

            /* Allocate counts from file and read data */
            short buttonCount = stream.readShort();
            boneKinds = new byte[buttonCount];
            boneXs = new short[buttonCount];
            boneYs = new short[buttonCount];
            boneZs = new short[buttonCount];
            for (int i = 0; i < buttonCount; i++) {
                boneKinds[i] = stream.readByte();
                boneXs[i] = stream.readShort();
                boneYs[i] = stream.readShort();
                boneZs[i] = stream.readShort();
            }

        } catch (IOException e) {
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /** Read skeleton file */
    public final void parseText(String name) {

        /* Read line by line adding entries to dynamic array of strings */
        byte[] data = Application.getResourceFromJar("/" + name);
        // Decoded with the platform default encoding.
        String str = new String(data);
        try {
            int pos = 0;
            int nextPos = 0;
            // trim removes a trailing carriage return.
            while ((nextPos = str.indexOf("\n", pos)) != -1) {
                String line = new String(str.toCharArray(), pos, nextPos - pos);
                lines.addElement(line.trim());
                pos += (nextPos - pos) + 1;
            }
            if (pos < str.length())
                lines.addElement(str.substring(pos).trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean count = true;
        boneTotal = 0;
        for (int i = 0; i < lines.size(); i++) {
            try {
                String line = (String) lines.elementAt(i);
                String lineWorking = line;

                // check for comments and ignore them
                int idx = lineWorking.indexOf("//");
                // A "//" anywhere starts a comment, so bone names cannot contain it.
                if (idx != -1) {
                    if (idx == 0) {
                        lineWorking = "";
                    } else {
                        lineWorking = lineWorking.substring(0, idx).trim();
                    }
                }

                // The first non-blank line is the bone count. A zero count is skipped and the next
                // line is read as a count again; a non-numeric line throws and is skipped by the
                // per-line catch.
                if (lineWorking.length() == 0) continue;
                /*
                * If a line was not blank then it will always start with the bone
                * count
                */
                if (count) {
                    /*
                     * A bone count of zero is skipped
                     */
                    int iCon = Integer.parseInt(lineWorking);
                    if (iCon != 0) {
                        bones = new SkeletonBone[iCon];
                        activeBones = new int[iCon];
                        count = false;
                    }
                } else {

                    /* Parse bone */
                    parseBone(lineWorking);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* Collect the indices of the top level bones */
        int[] found = activeBones;
        activeBones = new int[activeCount];
        for (int j = 0; j < activeCount; j++)
            activeBones[j] = found[j];

        /* We're finished, free the line strings */
        lines.removeAllElements();
    }

    /** Add a bone to the total according format in skeleton specification */
    private void parseBone(String lineWorking) {
        // "name:draws" is a top-level bone; "parent:name:draws" is a child. Other field counts are
        // ignored.
        String[] components = split(lineWorking, ":");
        if (components == null) return;

        // top level bone
        if (components.length == 2) {
            String name = components[0].trim();
            int draws = Integer.parseInt(components[1].trim());

            // output to the real array of bones
            bones[boneTotal] = new SkeletonBone(name, draws);
            activeBones[activeCount] = boneTotal;
            boneTotal++;
            activeCount++;
        }

        // child of bone
        if (components.length == 3) {
            String parent = components[0].trim();
            String name = components[1].trim();
            int draws = Integer.parseInt(components[2].trim());

            // make the bone
            bones[boneTotal] = new SkeletonBone(name, draws);

            // find the parent and attach myself to it
            for (int i = 0; i < boneTotal; i++) {
                if (bones[i].name.equals(parent)) {
                    for (int ii = 0; ii < bones[i].children.length; ii++) {
                        if (bones[i].children[ii] == null) {
                            bones[i].children[ii] = bones[boneTotal];
                            bones[boneTotal].parent = bones[i];
                            break;
                        }
                    }
                }
            }
            boneTotal++;
        }
    }

    /** Splits a string at every occurrence of the delimiter */
    private static String[] split(String orig, String d) {
        try {
            int count = 0;
            int cursor = 0;

            /* Count total */
            cursor = orig.indexOf(d, 0);
            while (cursor != -1) {
                cursor = orig.indexOf(d, cursor + d.length());
                count++;
            }

            // n delimiters give n + 1 pieces, empty between adjacent or trailing delimiters:
            // "hip:leg:2" gives three, "a::b" gives "a", "", "b".
            String[] stuff = new String[count + 1];
            int lastCursor = 0;
            cursor = 0;
            int i = 0;

            cursor = orig.indexOf(d, 0);
            while (cursor != -1) {
                stuff[i] = orig.substring(lastCursor, cursor);
                lastCursor = cursor + d.length();
                cursor = orig.indexOf(d, lastCursor);
                i++;
            }
            stuff[i] = orig.substring(lastCursor, orig.length());
            return stuff;
        } catch (Exception e) {
        }
        return null;
    }
}
