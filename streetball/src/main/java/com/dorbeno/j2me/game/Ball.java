/*
 * Plays a sprite animation made of cells. load reads the sequences and packed cell words through
 * ConfigLoader, builds a node tree from the config file, and wraps the "brush" sheet from an image
 * bank. setAnimation picks a sequence and derives the tick cost of a frame. advance adds ticks,
 * steps frames through advanceFrame, places each cell's node from offsets packed in its cell word,
 * and recomputes the bounding box that width and height report. render draws the current frame's
 * cells layer by layer. copyFrom shares another instance's loaded data, and release drops the
 * references and unloads the bank.
 */
package com.dorbeno.j2me.game;

import unnamed.BrushSet;
import unnamed.ConfigLoader;
import unnamed.FixedMath;
import unnamed.Node;

import javax.microedition.lcdui.Graphics;

import unnamed.ResourceBank;
import unnamed.GlyphSheet;

public final class Ball {
    private boolean stopped;
    // 1.0 in 16.16 fixed point
    private int tickPeriod = (int) (1030792151040L / FixedMath.parse("240.0"));
    private ResourceBank imageBank;
    private BrushSet brushSheet;
    private Node[] sprites;
    private int[] spriteIndices;
    private ConfigLoader.Animation[] frames;
    /**
     * Packed cell words: bits 28..31 give the layer, 20..27 the sprite frame, 10..19 a signed X
     * offset and 0..9 a signed Y offset.
     */
    private int[] cellData;
    private int dirtyFlags;
    /**
     * -1 means no sequence has been selected; advance and render return at once until setAnimation
     * succeeds.
     */
    private int animIndex = -1;
    public int frameCount;
    private int frameLength;
    private int frameFlags;
    private int tickAccumulator;
    private int tickThreshold;
    private int blend;
    private short loopCounter;
    /**
     * frameIndex is the shown frame and nextFrame the one after it. Each has a cell start and a
     * cell count into cellData.
     */
    public int frameIndex;
    private int nextFrame;
    private short cellStart;
    private short cellCount;
    private short nextCellStart;
    private short nextCellCount;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * A single 4-int work buffer shared by all instances and used by advance.
     */
    private static int[] scratch;
    private String entriesFile;
    private boolean paused;

    /**
     * Returns the 8-bit sprite field, 0..255; render skips the value 255.
     */
    private static short spriteOf(int packed) {
        return (short) (packed >> 20 & 0xFF);
    }

    /**
     * Reads bits 10..19 as a 10-bit two's complement value in -512..511. A field of 0x3FF gives
     * -(0) - 1 = -1, and 0x200 gives -511 - 1 = -512.
     */
    private static short offsetXOf(int packed) {
        if ((packed >> 10 & 0x200) != 0x0) {
            return (short) (-(~(packed >> 10) & 0x1ff) - 1);
        }
        return (short) (packed >> 10 & 0x1ff);
    }

    /**
     * Same decoding as offsetXOf, applied to bits 0..9.
     */
    private static short offsetYOf(int packed) {
        if ((packed & 0x200) != 0x0) {
            return (short) (-(~packed & 0x1ff) - 1);
        }
        return (short) (packed & 0x1ff);
    }

    public final void setAnimation(int frame) {
        int n = 0;
        final Ball spritePlayer = this;
        // An index out of range is ignored, and the current sequence keeps playing.
        if (frame >= 0) {
            if (frame < spritePlayer.frames.length) {
                spritePlayer.animIndex = frame;
                spritePlayer.frameCount = spritePlayer.frames[spritePlayer.animIndex].frames.length;
                spritePlayer.frameLength = spritePlayer.frames[spritePlayer.animIndex].startFrame;
                spritePlayer.frameFlags = spritePlayer.frames[spritePlayer.animIndex].repeat;
                spritePlayer.frameIndex = 0;
                spritePlayer.tickAccumulator = 0;
                spritePlayer.blend = 0;
                // The ticks per frame are 65536 / frameLength, scaled by 1.135 in 16.16. For
                // frameLength 4: 16384 times about 74383, shifted right by 16, gives about 18595.
                spritePlayer.tickThreshold = 65536 / spritePlayer.frameLength;
                final int parseFixed;
                spritePlayer.tickThreshold =
                        (((parseFixed =
                                           FixedMath.parse("1.135"))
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
                // Bit 0 of the repeat flags makes the sequence loop, up to 32767 times.
                if ((spritePlayer.frameFlags & 1) != 0) {
                    spritePlayer.loopCounter = 32767;
                } else {
                    spritePlayer.loopCounter = 0;
                }
                // Loads the first frame's cells, then advances by 0 ticks so nodes and bounds are
                // set without moving time.
                spritePlayer.advanceFrame(0);
                spritePlayer.advance(n);
            }
        }
    }

    /**
     * Uses the bounds from the last advance; if no cell had a drawable sprite, the start values
     * give 0 - 65536.
     */
    public final int width() {
        return this.maxX - this.minX;
    }

    public final int height() {
        return this.maxY - this.minY;
    }

    public final void prepare() {
        if (this.imageBank != null) {
            this.imageBank.reloadAll();
        }
    }

    /**
     * The result ORs together every advanceFrame result from this call: bit 0 means the sequence
     * ended, bit 1 means it looped, and frame type bits start at bit 16.
     */
    public final int advance(final int n) {
        if (this.animIndex == -1) {
            return 0;
        }
        final Ball spritePlayer = this;
        spritePlayer.tickAccumulator += n;
        int advanceFrame = 0;
        // Each frame costs tickThreshold ticks, so one large n can step several frames. With
        // threshold 18595 and 40000 ticks, two steps leave 2810.
        while (spritePlayer.tickAccumulator >= spritePlayer.tickThreshold) {
            spritePlayer.tickAccumulator -= spritePlayer.tickThreshold;
            advanceFrame |= spritePlayer.advanceFrame(spritePlayer.frameIndex + 1);
        }
        // blend is the leftover ticks times frameLength, clamped to 0..65536.
        spritePlayer.blend = spritePlayer.tickAccumulator * spritePlayer.frameLength;
        spritePlayer.blend =
                (spritePlayer.blend < 0)
                        ? 0
                        : ((spritePlayer.blend > 65536) ? 65536 : spritePlayer.blend);
        for (int i = 0; i < this.cellCount; ++i) {
            this.sprites[i].active = false;
        }
        for (int j = 0; j < this.cellCount; ++j) {
            final Node sceneNode = this.sprites[j];
            this.sprites[j].isVisible();
            // The decoded offset is scaled by tickPeriod in 16.16 and truncated toward zero: -3.5
            // becomes -3, not -4.
            final int scaledX = this.tickPeriod * offsetXOf(this.cellData[this.cellStart + j]);
            sceneNode.offsetX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
            final Node sceneNode2 = this.sprites[j];
            this.sprites[j].isVisible();
            final int scaledY = this.tickPeriod * offsetYOf(this.cellData[this.cellStart + j]);
            sceneNode2.offsetY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
        }
        // Every node listed in spriteIndices is updated with origin 0,0 before absoluteX and
        // absoluteY are read below.
        for (int k = 0; k < this.spriteIndices.length; ++k) {
            final Node sceneNode3 = this.sprites[this.spriteIndices[k]];
            sceneNode3.updatePosition(0, 0);
        }
        try {
            // The box starts inverted, and each drawable cell widens it with its frame rectangle
            // centred on its node; an exception leaves the box partly computed.
            this.minX = 65536;
            this.maxX = 0;
            this.minY = 65536;
            this.maxY = 0;
            for (int l = 0; l < this.cellCount; ++l) {
                short spriteOf;
                if ((spriteOf = spriteOf(this.cellData[l + this.cellStart]))
                                >= 0
                        && spriteOf < this.brushSheet.frameCount) {
                    final BrushSet set = this.brushSheet;
                    final Node sceneNode4 = this.sprites[l];
                    Ball.scratch[0] =
                            sceneNode4.absoluteX - (set.base.frameWidth(spriteOf) >> 1);
                    Ball.scratch[1] =
                            sceneNode4.absoluteY - (set.base.frameHeight(spriteOf) >> 1);
                    Ball.scratch[2] = set.base.frameWidth(spriteOf);
                    Ball.scratch[3] = set.base.frameHeight(spriteOf);
                    if (Ball.scratch[0] < this.minX) {
                        this.minX = Ball.scratch[0];
                    }
                    if (Ball.scratch[0] + Ball.scratch[2] > this.maxX) {
                        this.maxX = Ball.scratch[0] + Ball.scratch[2];
                    }
                    if (Ball.scratch[1] < this.minY) {
                        this.minY = Ball.scratch[1];
                    }
                    if (Ball.scratch[1] + Ball.scratch[3] > this.maxY) {
                        this.maxY = Ball.scratch[1] + Ball.scratch[3];
                    }
                }
            }
        } catch (Exception ex) {
        }
        return advanceFrame;
    }

    /**
     * Past the last frame, a sequence that does not loop, or has no loops left, keeps its
     * frameIndex, takes the preloaded next cells and returns 1. A looping sequence rewinds to 0,
     * uses up one loop and returns 2.
     */
    private int advanceFrame(final int frame) {
        int n = 0;
        if (frame >= this.frameCount) {
            if ((this.frameFlags & 0x1) == 0x0 || this.loopCounter <= 0) {
                this.cellStart = this.nextCellStart;
                this.cellCount = this.nextCellCount;
                return 1;
            }
            this.frameIndex = 0;
            n = 2;
            --this.loopCounter;
        } else {
            this.frameIndex = frame;
        }
        // On the last frame, nextFrame wraps to 0 while loops remain; otherwise it repeats the
        // last frame so that the sequence holds still.
        if (this.frameIndex + 1 >= this.frameCount) {
            if ((this.frameFlags & 0x1) != 0x0 && this.loopCounter > 0) {
                this.nextFrame = 0;
            } else {
                this.nextFrame = this.frameIndex;
            }
        } else {
            this.nextFrame = this.frameIndex + 1;
        }
        // frames[] gives each frame's start in cellData and delays[] its cell count.
        this.cellStart = this.frames[this.animIndex].frames[this.frameIndex];
        this.cellCount = this.frames[this.animIndex].delays[this.frameIndex];
        this.nextCellStart = this.frames[this.animIndex].frames[this.nextFrame];
        this.nextCellCount = this.frames[this.animIndex].delays[this.nextFrame];
        byte b;
        // The frame type goes into bits 16 and up: type 3 on a loop gives 2 | 3 << 16 = 196610.
        return n | (b = this.frames[this.animIndex].types[this.frameIndex]) << 16;
    }

    /**
     * Draws the cells of the current frame at x, y; the top 4 bits of each cell word give its
     * layer, and layers 0..cellCount-1 are drawn in order, so a layer at or above cellCount is
     * never drawn.
     */
    public final void render(final Graphics graphics, final int x, final int y, final boolean b) {
        if (this.animIndex == -1) {
            return;
        }
        try {
            // Every layer value scans all the cells, so the cost is cellCount squared. A cell is
            // centred on its node's absolute position offset by x and y, and an exception stops
            // the rest of the frame.
            for (int i = 0; i < this.cellCount; ++i) {
                for (int j = 0; j < this.cellCount; ++j) {
                    if ((this.cellData[j + this.cellStart] >> 28 & 0xF) == i) {
                        short spriteOf;
                        if ((spriteOf = spriteOf(this.cellData[j + this.cellStart])) < this.brushSheet.frameCount
                                && spriteOf != 255
                                && spriteOf != -1) {
                            final BrushSet set = this.brushSheet;
                            final Node sceneNode = this.sprites[j];
                            // the clip flag is fixed at 0, so frames are always drawn unclipped
                            final int clip = 0;
                            if (set.base != null) {
                                final int drawX =
                                        x + sceneNode.absoluteX - (set.base.frameWidth(spriteOf) >> 1);
                                final int drawY =
                                        y + sceneNode.absoluteY - (set.base.frameHeight(spriteOf) >> 1);
                                if (clip != 0) {
                                    set.base.drawFrame(graphics, spriteOf, drawX, drawY, 2);
                                } else {
                                    set.base.drawFrame(graphics, spriteOf, drawX, drawY);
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
            final ConfigLoader spriteDataLoader;
            (spriteDataLoader = new ConfigLoader()).loadData(s + ".bin");
            this.frames = spriteDataLoader.animations;
            this.cellData = spriteDataLoader.intValues;
            spriteDataLoader.parseConfig(this.entriesFile = spriteDataLoader.version);
            this.sprites = spriteDataLoader.entries;
            this.spriteIndices = spriteDataLoader.selectedIndices;
            this.imageBank = new ResourceBank("/" + spriteDataLoader.title + ".is", false);
            final GlyphSheet set = this.imageBank.getSprite("brush");
            this.brushSheet = new BrushSet(set);
            // Marks the listed dirtyFlags bits; copyFrom copies them as a whole.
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
     * Shares other's sequences, cells and images, but reads its own nodes, so each player is posed
     * on its own.
     */
    public final void copyFrom(final Ball other) {
        try {
            // other must already be loaded. The image bank is shared, so release on either
            // instance unloads the images for both.
            this.frames = other.frames;
            this.cellData = other.cellData;
            final ConfigLoader loader = new ConfigLoader();
            loader.parseConfig(this.entriesFile = other.entriesFile);
            this.sprites = loader.entries;
            this.spriteIndices = loader.selectedIndices;
            this.imageBank = other.imageBank;
            this.brushSheet = other.brushSheet;
            this.dirtyFlags = other.dirtyFlags;
        } catch (Exception ex) {
        }
    }

    /**
     * Any exception inside unloadAll or release is not caught here.
     */
    public final void release() {
        this.sprites = null;
        this.spriteIndices = null;
        this.frames = null;
        this.cellData = null;
        this.brushSheet = null;
        if (this.imageBank != null) {
            this.imageBank.unloadAll();
            this.imageBank.release();
            this.imageBank = null;
        }
    }

    static {
        Ball.scratch = new int[4];
    }
}
