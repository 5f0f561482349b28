package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BoneAnimation;
import com.dorbeno.j2me.lib.gfx.SkeletonBone;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Reads a skeleton binary (animations and per-bone records) and builds the bone tree from the
 * skeleton text it names.
 */
final class SkeletonReader {
  public BoneAnimation[] animations;
  public byte[] boneLevels;
  public short[] boneFrames;
  public short[] xOffsets;
  public short[] yOffsets;
  public String skeletonFile;
  public SkeletonBone[] bones;
  public int[] rootBones;

  /**
   * Format: header string, skeleton file name, animation count (byte); per animation its name,
   * frame count (short), bone count per frame (bytes), record offset per frame (shorts), event per
   * frame (bytes), duration (byte), flags (byte); then the record count (short) and per record
   * level (byte), frame, x and y (shorts).
   */
  public final void load(String s) {
    try {
      DataInputStream in = new DataInputStream(Application.instance.getClass().getResourceAsStream("/" + s));
      in.readUTF();
      skeletonFile = in.readUTF();
      animations = new BoneAnimation[in.readByte()];
      for (int i = 0; i < animations.length; i++) {
        BoneAnimation a = animations[i] = new BoneAnimation(this);
        a.name = in.readUTF();
        int n = in.readShort();
        a.frameOffsets = new short[n];
        a.frameBoneCounts = new byte[n];
        a.frameEvents = new byte[n];
        for (int j = 0; j < n; j++)
          a.frameBoneCounts[j] = in.readByte();
        for (int j = 0; j < n; j++)
          a.frameOffsets[j] = in.readShort();
        for (int j = 0; j < n; j++)
          a.frameEvents[j] = in.readByte();
        a.speed = in.readByte();
        a.flags = in.readByte();
      }
      int n = in.readShort();
      boneLevels = new byte[n];
      boneFrames = new short[n];
      xOffsets = new short[n];
      yOffsets = new short[n];
      for (int i = 0; i < n; i++) {
        boneLevels[i] = in.readByte();
        boneFrames[i] = in.readShort();
        xOffsets[i] = in.readShort();
        yOffsets[i] = in.readShort();
      }
      in.close();
    } catch (Exception _ex) {}
  }

  /**
   * Skeleton text: the first line is the bone count, then "name:children" for a root bone and
   * "parent:name:children" for a child; "//" starts a comment.
   */
  public final void buildBones(String s) {
    String text = new String(Application.getResourceFromJar("/" + s));
    Vector roots = new Vector();
    int count = 0;
    int pos = 0;
    while (pos < text.length()) {
      int end = text.indexOf('\n', pos);
      if (end == -1)
        end = text.length();
      String line = text.substring(pos, end);
      pos = end + 1;
      int c = line.indexOf("//");
      if (c != -1)
        line = line.substring(0, c);
      line = line.trim();
      if (line.length() == 0)
        continue;
      if (bones == null) {
        bones = new SkeletonBone[Integer.parseInt(line)];
        continue;
      }
      int a = line.indexOf(':');
      int b = line.indexOf(':', a + 1);
      if (b == -1) {
        bones[count] = new SkeletonBone(line.substring(0, a).trim(), Integer.parseInt(line.substring(a + 1).trim()));
        roots.addElement(new Integer(count));
      } else {
        String parent = line.substring(0, a).trim();
        bones[count] = new SkeletonBone(line.substring(a + 1, b).trim(), Integer.parseInt(line.substring(b + 1).trim()));
        for (int i = 0; i < count; i++) {
          if (bones[i].name.equals(parent)) {
            for (int k = 0; k < bones[i].childCount; k++) {
              if (bones[i].children[k] == null) {
                bones[i].children[k] = bones[count];
                bones[count].parent = bones[i];
                break;
              }
            }
          }
        }
      }
      count++;
    }
    rootBones = new int[roots.size()];
    for (int i = 0; i < rootBones.length; i++)
      rootBones[i] = ((Integer) roots.elementAt(i)).intValue();
  }
}
