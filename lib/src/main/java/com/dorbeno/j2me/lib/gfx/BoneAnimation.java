package com.dorbeno.j2me.lib.gfx;

/**
 * Plain data holder; its constructor sets no fields, leaving them zero or null.
 */
public final class BoneAnimation {
    /** Written from the callers, which look an animation up by it; 005's loader skipped it */
    public String name;
    public byte flags;
    public short[] frameOffsets;
    public short speed;
    public byte[] frameBoneCounts;
    public byte[] frameEvents;

    public BoneAnimation(Object loader) {
    }
}
