package com.dorbeno.j2me.game;

/**
 * Plain data holder; its constructor sets no fields, leaving them zero or null.
 */
public final class SpriteData {
    public byte flags;
    public short[] shortTable;
    public short count;
    public byte[] byteTableA;
    public byte[] byteTableB;

    public SpriteData(SpriteDataLoader loader) {
    }
}
