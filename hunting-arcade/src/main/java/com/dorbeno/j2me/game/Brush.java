package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.SkeletonBone;

import javax.microedition.lcdui.Graphics;

/**
 * The sprites a skeleton draws its bones with; each sprite is centred on its bone.
 */
final class Brush {
  public ImageSequence frames;
  public int count;

  public Brush(ImageSequence frameset) {
    frames = frameset;
    count = frameset == null ? 0 : frameset.numFrames;
  }

  /** Writes x, y, width and height of frame f centred on the bone. */
  public final void getBounds(SkeletonBone bone, int f, int[] out) {
    out[2] = frames.getRectWidth(f);
    out[3] = frames.getRectHeight(f);
    out[0] = bone.x - (out[2] >> 1);
    out[1] = bone.y - (out[3] >> 1);
  }

  /** Draws frame f centred on the bone at x, y; flipped mirrors it. */
  public final void drawImage(Graphics g, int f, SkeletonBone bone, int x, int y, boolean unused, boolean flipped) {
    int sx = x + bone.x - (frames.getRectWidth(f) >> 1);
    int sy = y + bone.y - (frames.getRectHeight(f) >> 1);
    if (flipped)
      frames.drawImageTrans(g, f, sx, sy, 2);
    else
      frames.drawImage(g, f, sx, sy);
  }
}
