package com.dorbeno.j2me.game;

/**
 * One animation of a skeleton binary, as SkeletonReader reads it: per key frame the offset of its
 * bone records, how many bones it moves and its event byte.
 */
final class Animation {
  public String name;
  public short[] frameOffsets;
  public byte[] frameBoneCounts;
  public byte[] events;
  public int duration;
  /** Bit 0: the animation loops. */
  public int flags;
}
