package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedMath;

import javax.microedition.lcdui.Graphics;

import unnamed.ImageBank;
import unnamed.SpriteSheet;

/**
 * Plays one named sprite animation: each sequence is a run of frames, and each frame is a span of
 * packed cell words in cellData that position SceneNodes and pick brush frames.
 */
final class SpritePlayer {
    private boolean stopped;
    // 1.0 in 16.16 fixed point
    private int tickPeriod = (int) (1030792151040L / FixedMath.parseFixed("240.0"));
    private ImageBank imageBank;
    private BrushSet brushSheet;
    private SceneNode[] sprites;
    private int[] spriteIndices;
    private SpriteData[] frames;
    private int[] cellData;
    private int dirtyFlags;
    /**
     * -1 means no sequence has been selected; update and paint return at once until setFrame
     * succeeds.
     */
    private int frameIndex = -1;
    public int frameCount;
    private int frameLength;
    private int frameFlags;
    private int tickAccumulator;
    private int tickThreshold;
    private int blend;
    private short loopCounter;
    public int currentFrame;
    private int nextFrame;
    private short cellStart;
    private short cellCount;
    private short nextCellStart;
    private short nextCellCount;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private static int[] scratch;
    private boolean paused;

    /**
     * Bits 20..27 of a packed cell word hold the brush frame index, 0..255; 255 is treated as "no
     * brush" by paint.
     */
    private static short spriteOf(int packed) {
        return (short) (packed >> 20 & 0xFF);
    }

    /**
     * Bits 10..19 hold a signed 10-bit X offset; bit 19 is the sign, so 0x3FF gives -1 and 0x200
     * gives -512.
     */
    private static short offsetXOf(int packed) {
        if ((packed >> 10 & 0x200) != 0x0) {
            return (short) (-(~(packed >> 10) & 0x1ff) - 1);
        }
        return (short) (packed >> 10 & 0x1ff);
    }

    /**
     * Bits 0..9 hold a signed 10-bit Y offset with bit 9 as sign, read the same way as the X
     * offset.
     */
    private static short offsetYOf(int packed) {
        if ((packed & 0x200) != 0x0) {
            return (short) (-(~packed & 0x1ff) - 1);
        }
        return (short) (packed & 0x1ff);
    }

    /**
     * Starts sequence frame from its first frame; an index outside 0..frames.length-1 is ignored
     * and leaves the current playback untouched.
     */
    public final void setFrame(int frame) {
        int n = 0;
        final int n2 = frame;
        final SpritePlayer spritePlayer = this;
        if (n2 >= 0) {
            if (n2 < spritePlayer.frames.length) {
                spritePlayer.frameIndex = n2;
                spritePlayer.frameCount = spritePlayer.frames[spritePlayer.frameIndex].shortTable.length;
                spritePlayer.frameLength = spritePlayer.frames[spritePlayer.frameIndex].count;
                spritePlayer.frameFlags = spritePlayer.frames[spritePlayer.frameIndex].flags;
                spritePlayer.currentFrame = 0;
                spritePlayer.tickAccumulator = 0;
                spritePlayer.blend = 0;
                // Ticks per frame in 16.16: a sequence whose count is 4 gives 65536 / 4 = 16384. A
                // count of 0 throws ArithmeticException here.
                spritePlayer.tickThreshold = 65536 / spritePlayer.frameLength;
                final int parseFixed;
                // Multiplies the threshold by the fixed value of 1.135 with a sign check, so the
                // stored threshold is about 13.5% longer than 65536 / count.
                spritePlayer.tickThreshold =
                        (((parseFixed =
                                           FixedMath.parseFixed("1.135"))
                                                   ^ (spritePlayer.tickThreshold))
                                             & 0x8000000)
                                        != 0
                                ? -(int)
                                        ((long) -spritePlayer.tickThreshold * (long) (int)
                                                        parseFixed
                                                >> 16)
                                : (int)
                                        ((long) spritePlayer.tickThreshold * (long) (int)
                                                        parseFixed
                                                >> 16);
                // Flag bit 0 marks a looping sequence; 32767 is effectively an endless number of
                // extra passes, while 0 stops after one pass.
                if ((spritePlayer.frameFlags & 1) != 0) {
                    spritePlayer.loopCounter = 32767;
                } else {
                    spritePlayer.loopCounter = 0;
                }
                // Loads frame 0's cell range, then update(0) lays out nodes and bounds without
                // advancing time.
                spritePlayer.advanceFrame(0);
                spritePlayer.update(n);
            }
        }
    }

    public final int getWidth() {
        return this.maxX - this.minX;
    }

    public final int getHeight() {
        return this.maxY - this.minY;
    }

    public final void flush() {
        if (this.imageBank != null) {
            this.imageBank.closeAll();
        }
    }

    /**
     * Advances by n ticks and returns the OR of advanceFrame results: bit 0 set means the sequence
     * ended, bit 1 that it wrapped, and bits 16 and up carry the per-frame event byte.
     */
    public final int update(final int n) {
        if (this.frameIndex == -1) {
            return 0;
        }
        final int n2 = n;
        final SpritePlayer spritePlayer = this;
        spritePlayer.tickAccumulator += n2;
        int advanceFrame = 0;
        // A large n can step several frames in one call; a tickThreshold of 0 or less would never
        // leave this loop.
        while (spritePlayer.tickAccumulator >= spritePlayer.tickThreshold) {
            spritePlayer.tickAccumulator -= spritePlayer.tickThreshold;
            advanceFrame |= spritePlayer.advanceFrame(spritePlayer.currentFrame + 1);
        }
        // blend is the fraction of the current frame elapsed, clamped to 0..65536 (0.0..1.0 in
        // 16.16).
        spritePlayer.blend = spritePlayer.tickAccumulator * spritePlayer.frameLength;
        spritePlayer.blend =
                (spritePlayer.blend < 0)
                        ? 0
                        : ((spritePlayer.blend > 65536) ? 65536 : spritePlayer.blend);
        final int n3 = advanceFrame;
        for (int i = 0; i < this.cellCount; ++i) {
            this.sprites[i].visible = false;
        }
        for (int j = 0; j < this.cellCount; ++j) {
            final SceneNode sceneNode = this.sprites[j];
            this.sprites[j].isVisibleInTree();
            // Offsets are scaled, then divided by 65536 rounding toward zero on both signs, so -3
            // and +3 stay symmetric.
            final int scaledX = this.tickPeriod * offsetXOf(this.cellData[this.cellStart + j]);
            sceneNode.offsetX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
            final SceneNode sceneNode2 = this.sprites[j];
            this.sprites[j].isVisibleInTree();
            final int scaledY = this.tickPeriod * offsetYOf(this.cellData[this.cellStart + j]);
            sceneNode2.offsetY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
        }
        // Only top-level nodes are laid out from the origin; children are reached through their
        // parents.
        for (int k = 0; k < this.spriteIndices.length; ++k) {
            final SceneNode sceneNode3 = this.sprites[this.spriteIndices[k]];
            sceneNode3.layout(0, 0);
        }
        try {
            // The bounds start inverted so the first drawn cell sets them; with no valid brush
            // cell, getWidth and getHeight come out negative.
            this.minX = 65536;
            this.maxX = 0;
            this.minY = 65536;
            this.maxY = 0;
            for (int l = 0; l < this.cellCount; ++l) {
                final int n9 = l;
                short spriteOf;
                if ((spriteOf = spriteOf(this.cellData[l + this.cellStart]))
                                >= 0
                        && spriteOf < this.brushSheet.frameCount) {
                    final BrushSet set = this.brushSheet;
                    final SceneNode sceneNode4 = this.sprites[n9];
                    final short n10 = spriteOf;
                    final SceneNode sceneNode5 = sceneNode4;
                    final BrushSet set2 = set;
                    // The node position is the brush frame's centre, so the top-left corner is
                    // found by subtracting half its size.
                    SpritePlayer.scratch[0] =
                            sceneNode5.x - (set2.sequence.getX((int) n10) >> 1);
                    SpritePlayer.scratch[1] =
                            sceneNode5.y - (set2.sequence.getY((int) n10) >> 1);
                    SpritePlayer.scratch[2] = set2.sequence.getX((int) n10);
                    SpritePlayer.scratch[3] = set2.sequence.getY((int) n10);
                    if (SpritePlayer.scratch[0] < this.minX) {
                        this.minX = SpritePlayer.scratch[0];
                    }
                    if (SpritePlayer.scratch[0] + SpritePlayer.scratch[2] > this.maxX) {
                        this.maxX = SpritePlayer.scratch[0] + SpritePlayer.scratch[2];
                    }
                    if (SpritePlayer.scratch[1] < this.minY) {
                        this.minY = SpritePlayer.scratch[1];
                    }
                    if (SpritePlayer.scratch[1] + SpritePlayer.scratch[3] > this.maxY) {
                        this.maxY = SpritePlayer.scratch[1] + SpritePlayer.scratch[3];
                    }
                }
            }
        } catch (Exception ex) {
        }
        return n3;
    }

    /**
     * Moves to frame and returns the flags described on update. Past the last frame, a non-looping
     * or exhausted sequence stays on its last cell range and returns 1.
     */
    private int advanceFrame(final int frame) {
        int n = 0;
        if (frame >= this.frameCount) {
            if ((this.frameFlags & 0x1) == 0x0 || this.loopCounter <= 0) {
                this.cellStart = this.nextCellStart;
                this.cellCount = this.nextCellCount;
                return 1;
            }
            this.currentFrame = 0;
            n = 2;
            --this.loopCounter;
        } else {
            this.currentFrame = frame;
        }
        // nextFrame is the frame after current, wrapping to 0 only while loops remain, otherwise
        // repeating the last frame.
        if (this.currentFrame + 1 >= this.frameCount) {
            if ((this.frameFlags & 0x1) != 0x0 && this.loopCounter > 0) {
                this.nextFrame = 0;
            } else {
                this.nextFrame = this.currentFrame;
            }
        } else {
            this.nextFrame = this.currentFrame + 1;
        }
        this.cellStart = this.frames[this.frameIndex].shortTable[this.currentFrame];
        this.cellCount = this.frames[this.frameIndex].byteTableA[this.currentFrame];
        this.nextCellStart = this.frames[this.frameIndex].shortTable[this.nextFrame];
        this.nextCellCount = this.frames[this.frameIndex].byteTableA[this.nextFrame];
        byte b;
        // The event byte is sign-extended before the shift, so a negative byte also sets the high
        // bits of the result.
        return n | (b = this.frames[this.frameIndex].byteTableB[this.currentFrame]) << 16;
    }

    /**
     * Draws the cells of the current frame at n, n2; the top 4 bits of each cell word give its
     * layer, and layers 0..cellCount-1 are drawn in order, so a layer at or above cellCount is
     * never drawn.
     */
    public final void paint(final Graphics graphics, final int n, final int n2, final boolean b) {
        if (this.frameIndex == -1) {
            return;
        }
        try {
            for (int i = 0; i < this.cellCount; ++i) {
                for (int j = 0; j < this.cellCount; ++j) {
                    if ((this.cellData[j + this.cellStart] >> 28 & 0xF) == i) {
                        short spriteOf;
                        if ((spriteOf = spriteOf(this.cellData[j + this.cellStart])) < this.brushSheet.frameCount
                                && spriteOf != 255
                                && spriteOf != -1) {
                            final BrushSet set = this.brushSheet;
                            final SceneNode sceneNode = this.sprites[j];
                            // the clip flag is fixed at 0, so frames are always drawn unclipped
                            final int clip = 0;
                            if (set.sequence != null) {
                                final int n13 =
                                        n + sceneNode.x - (set.sequence.getX((int) spriteOf) >> 1);
                                final int n14 =
                                        n2 + sceneNode.y - (set.sequence.getY((int) spriteOf) >> 1);
                                if (clip != 0) {
                                    set.sequence.drawFrameClipped(graphics, (int) spriteOf, n13, n14, 2);
                                } else {
                                    set.sequence.drawFrame(graphics, (int) spriteOf, n13, n14);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void load(final String s) {
        try {
            final SpriteDataLoader spriteDataLoader;
            (spriteDataLoader = new SpriteDataLoader()).load(s + ".bin");
            this.frames = spriteDataLoader.frames;
            this.cellData = spriteDataLoader.values;
            spriteDataLoader.loadEntries(spriteDataLoader.imageName);
            this.sprites = spriteDataLoader.sprites;
            this.spriteIndices = spriteDataLoader.visibleIndices;
            this.imageBank = new ImageBank("/" + spriteDataLoader.title + ".is", false);
            final SpriteSheet set = this.imageBank.getSet("brush");
            this.brushSheet = new BrushSet(set);
            // Sets a fixed group of bits in dirtyFlags; bits already set stay set.
            this.dirtyFlags |= 4;
            this.dirtyFlags |= 16;
            this.dirtyFlags |= 128;
            this.dirtyFlags |= 512;
            this.dirtyFlags |= 64;
            this.dirtyFlags |= 1024;
            this.dirtyFlags |= 2048;
            this.dirtyFlags |= 8192;
            this.dirtyFlags |= 16384;
        } catch (Exception ex) {
        }
    }

    /**
     * Drops all loaded data; a later setFrame or update then fails until load is called again.
     */
    public final void unload() {
        this.sprites = null;
        this.spriteIndices = null;
        this.frames = null;
        this.cellData = null;
        this.brushSheet = null;
        if (this.imageBank != null) {
            this.imageBank.resetAll();
            this.imageBank.release();
            this.imageBank = null;
        }
    }

    static {
        // One shared 4-int buffer for x, y, width and height; shared by all instances, so update
        // is not reentrant across threads.
        SpritePlayer.scratch = new int[4];
    }
}
