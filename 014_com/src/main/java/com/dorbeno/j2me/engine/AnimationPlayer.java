/*
 * Plays named animation sequences loaded from a ".bin" resource by positioning and drawing sprite
 * parts cut from a "brush" image. load fills the sequence, part-index, frame-index and offset
 * tables; until it succeeds, play and playWithDelay do nothing. play selects a sequence by name
 * and resets timing. update(time) accumulates elapsed time, steps frames through advanceFrame,
 * rebuilds part offsets and recomputes a bounding box, and paint draws the current frame.
 * advanceFrame sets partBase and partCount, which mark the current frame's window into the shared
 * flat tables that update and paint both read.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;

import unnamed.FrameImage;
import unnamed.Resources;

final class AnimationPlayer
{   
    /**
     * Draws parts in ascending part-number order: for each part number i, the inner loop scans
     * slots partsFirstID..partsLastID of the current frame and draws those whose partIndexes value
     * equals i, so the part number acts as a draw layer. A negative partsLastID means up to the
     * last slot, and any exception silently stops the rest of the drawing.
     */
    public final void paint(Graphics g, int x, int y, boolean mirror, int partsFirstID, int partsLastID)
    {
        // No sequence has been played yet, so there is no frame to draw.
        if (sequenceIndex == -1)
        {
            return;
        }
        
        else if (partsLastID < 0)
        {
            partsLastID = partCount - 1;
        }
        
        try
        {        
             for (int i = 0; i < partCount; i++)
             {
                  for (int j = partsFirstID; j <= partsLastID; j++)
                  {
                       byte part = partIndexes[j + partBase];
                    
                       if (part == i)
                       {
                           short frame = frameIndexes[j + partBase];
                           
                           // Frame values of -1 or 255 mark an empty slot, and frames beyond the
                           // sheet's count are skipped as well.
                           if (frame < imageSet.frameCount && frame != 255 && frame != -1)
                           {
                               // Positions come from the SpritePart at slot j, counted from 0,
                               // which update filled for the current frame.
                               SpritePart sprite = parts[j];
                               int mirrorMode = mirror ? 1 : 0;
                               
                               if (imageSet.frames != null)
                               {
                                   // parts are positioned by their centre
                                   int drawX = x + sprite.posX - (imageSet.frames.getFrameWidth(frame) >> 1);
                                   int drawY = y + sprite.posY - (imageSet.frames.getFrameHeight(frame) >> 1);
                                   
                                   if (mirrorMode != 0)
                                   {
                                       // When mirrored, the frame goes through paintTransformed
                                       // with mode 2, but the centring offsets are still computed
                                       // from the frame's plain width and height.
                                       imageSet.frames.paintTransformed(g, frame, drawX, drawY, 2);
                                   }
                                   else
                                   {
                                       imageSet.frames.paint(g, frame, drawX, drawY);
                                   }
                               }
                           }
                       }    
                  }    
             }
        }
        
        catch (Exception ex)
        {
            return;
        }    
    }

    /**
     * Same as playWithDelay with zero, so a sequence without the loop flag plays through once.
     */
    public final void play(String sequenceID)
    {
        playWithDelay(sequenceID, (short) 0);
    }

    /**
     * Finds the first sequence whose name equals sequenceID and resets frame index and time; an
     * unknown name or an empty table leaves the current state untouched. initialDelay becomes the
     * repeat count for a non-looping sequence, and a positive value also sets loop flag bit 1 so
     * advanceFrame honours it.
     */
    public final void playWithDelay(String sequenceID, short initialDelay)
    {
        if (sequences == null)
        {
            return;
        }
        
        for (int i = 0; i < sequences.length; i++)
        {
            if (sequences[i].name.compareTo(sequenceID) == 0)
            {
                if (i >= 0 && i < sequences.length)
                {
                    sequenceIndex = i;
                    sequenceLength = sequences[sequenceIndex].partBases.length;
                    frameDuration = sequences[sequenceIndex].frameDuration;
                    flags = sequences[sequenceIndex].flags;
                    frameIndex = 0;
                    timeAccumulator = 0;
                    scaledTime = 0;
                    
                    // frameThreshold is the accumulated time needed per frame step, for example
                    // 65536 / 256 = 256 for a frameDuration of 256; a frameDuration of 0 throws
                    // ArithmeticException here.
                    frameThreshold = 65536 / frameDuration;
                    
                    // scale the threshold by a 16.16 fixed-point speed factor
                    int speedScale = Resources.parseFixed("1.135");
                    
                    // Multiplies the threshold by speedScale in 64 bits and shifts right by 16 to
                    // stay in 16.16 format; when the tested bit of threshold XOR scale is set, the
                    // product is formed from the negated threshold and then negated back.
                    frameThreshold = ((frameThreshold ^ speedScale) & 0x8000000) != 0
                                     ? -(int) ((long) -frameThreshold * speedScale >> 16)
                                     : (int) ((long) frameThreshold * speedScale >> 16);
                    
                    // A sequence flagged to loop gets 32767 repeats, the largest value a short can
                    // hold.
                    if ((flags & 1) != 0)
                    {
                        loopsLeft = 32767;
                    }
                    
                    else
                    {
                        if (initialDelay > 0)
                        {
                            flags |= 1;
                        }
                        
                        loopsLeft = (short) initialDelay;
                    }
                    
                    // Loads the part tables for frame 0, then runs a zero-time update so offsets
                    // and bounds are valid before the first paint.
                    advanceFrame(0);
                    update(0);
                    
                    return;
                }
                
                break;
            }    
        }    
    }

    /**
     * Returns the position of the first sequence named sequenceID, or -1 when none matches or
     * nothing is loaded.
     */
    public final int indexOfSequence(String sequenceID)
    {
        if (sequences == null)
        {
            return -1;
        }
        
        for (int i = 0; i < sequences.length; i++)
        {
            if (sequences[i].name.compareTo(sequenceID) == 0)
            {
                return i;
            }    
        }    
        
        return -1;
    }

    /**
     * Width of the box computed by the last update. If that update found no drawable part, minX
     * stays 65536 while maxX is 0, so the result is negative.
     */
    public final int getBoundsWidth()
    {
        return maxX - minX;
    }

    public final void release()
    {
        if (resources != null && !loaded)
        {
            resources.releaseAll();
        }    
    }

    /**
     * Adds time to the accumulator and advances one frame for each whole frameThreshold consumed,
     * OR-ing the event bits of each step into the result; with a threshold of 256 and a time of
     * 600, two frames advance and 88 is left over. It then rebuilds every part's offsets, moves
     * each part listed in hiddenParts to 0,0, and recomputes the bounding box of the drawable
     * parts.
     */
    public final int update(int time)
    {
        int jump = 0;
        
        if (sequenceIndex == -1)
        {
            return 0;
        }
        
        for (timeAccumulator += time; timeAccumulator >= frameThreshold; timeAccumulator-= frameThreshold)
        {
            jump |= advanceFrame(frameIndex + 1);
        }        
        
        // scaledTime is the leftover time scaled to 0..65536; for example 88 * 256 = 22528, about
        // a third of the way to the next frame.
        scaledTime = timeAccumulator * frameDuration;
        scaledTime = (int) (scaledTime < 0 ? 0 : (scaledTime > 65536 ? 65536 : scaledTime));
        
        for (int i = 0; i < partCount; i++)
        {
             parts[i].hidden = false;
        }    
        
        for (int i = 0; i < partCount; i++)
        {
             SpritePart part = parts[i];
             
             parts[i].reset();
             
             // The offset is tickFactor times the table value in 16.16, truncated toward zero. The
             // negative branch negates before shifting, so a product of -98304 (-1.5) gives -1,
             // whereas a plain arithmetic shift would give -2.
             part.offsetX = tickFactor * offsetsX[partBase + i] < 0
                            ? -(-(tickFactor * offsetsX[partBase + i]) >> 16)
                            : tickFactor * offsetsX[partBase + i] >> 16;
             
             parts[i].reset();
             
             part.offsetY = tickFactor * offsetsY[partBase + i] < 0
                            ? -(-(tickFactor * offsetsY[partBase + i]) >> 16)
                            : tickFactor * offsetsY[partBase + i] >> 16;
        } 
        
        for (int i = 0; i < hiddenParts.length; i++)
        {
             parts[hiddenParts[i]].setPosition(0, 0);
        }
        
        try
        {
            // The bounds start inverted so that the first drawable part sets them; because maxX
            // and maxY start at 0, they never fall below 0.
            minX = 65536;
            maxX = 0;
            minY = 65536;
            maxY = 0;
            
            for (int i = 0; i < partCount; i++)
            {
                short frame = frameIndexes[i + partBase];
                
                if (frame >= 0 && frame < imageSet.frameCount)
                {
                    SpritePart part = parts[i];
                    
                    // Each part's box is centred on its position, matching how paint places
                    // frames.
                    boundsBuffer[0] = part.posX - (imageSet.frames.getFrameWidth(frame) >> 1);
                    boundsBuffer[1] = part.posY - (imageSet.frames.getFrameHeight(frame) >> 1);
                    boundsBuffer[2] = imageSet.frames.getFrameWidth(frame);
                    boundsBuffer[3] = imageSet.frames.getFrameHeight(frame);
                    
                    if (boundsBuffer[0] < minX)
                    {
                        minX = boundsBuffer[0];
                    }
                    
                    if (boundsBuffer[0] + boundsBuffer[2] > maxX)
                    {
                        maxX = boundsBuffer[0] + boundsBuffer[2];
                    }
                    
                    if (boundsBuffer[1] < minY)
                    {
                        minY = boundsBuffer[1];
                    }
                    
                    if (boundsBuffer[1] + boundsBuffer[3] > maxY)
                    {
                        maxY = boundsBuffer[1] + boundsBuffer[3];
                    }
                }    
            }    
        }
        
        catch (Exception ex)
        {
        }
        
        return jump;
    }

    /**
     * Moves to _frameIndex and loads that frame's partBase and partCount, plus those of the frame
     * after it. Past the last frame, it either wraps to 0, uses up one loop and reports 2, or,
     * with no loops left, switches to the preloaded next-frame window and returns 1 without
     * changing frameIndex.
     */
    private int advanceFrame(int _frameIndex)
    {
        int events = 0;
        
        if (_frameIndex >= sequenceLength)
        {
            if (((flags & 1) != 0) && (loopsLeft > 0))
            {
                frameIndex = 0;
                events = 2;
                loopsLeft--;
            }
            
            else
            {
                partBase = nextPartBase;
                partCount = nextPartCount;
                
                return 1;
            }    
        }    
        
        else
        {
            frameIndex = _frameIndex;
        }
        
        // The look-ahead frame wraps to 0 only while another loop remains; otherwise the last
        // frame is its own successor.
        if (frameIndex + 1 >= sequenceLength)
        {
            if (((flags & 1) != 0) && (loopsLeft > 0))
            {
                nextFrameIndex = 0;
            }
            
            else
            {
                nextFrameIndex = frameIndex;
            }    
        }
        
        else
        {
            nextFrameIndex = frameIndex + 1;
        }    
        
        partBase = sequences[sequenceIndex].partBases[frameIndex];
        partCount = (short)
        ((int) sequences[sequenceIndex].partCounts[frameIndex]);
        nextPartBase = sequences[sequenceIndex].partBases[nextFrameIndex];
        nextPartCount = (short) 
        ((int) sequences[sequenceIndex].partCounts[nextFrameIndex]);
   
        // frameSteps is shifted into bit 16 and above so it stays clear of the 1 and 2 event bits.
        return events | ((int)(sequences[sequenceIndex].frameSteps[frameIndex] << 16));
    }

    /**
     * Reads name + ".bin" through SequenceLoader, adopts its tables, and then builds the sprite
     * sheet from pak's "brush" image. Any exception returns quietly and leaves the fields assigned
     * so far in place.
     */
    public final void load(String name, Resources pak)
    {     
        try
        {
            SequenceLoader loader = new SequenceLoader();
            
            loader.open(name + ".bin");
            
            sequences = loader.sequences;
            partIndexes = loader.partIndexes;
            frameIndexes = loader.frameIndexes;
            offsetsX = loader.offsetsX;
            offsetsY = loader.offsetsY;
            
            // Parts must be allocated before the loader's parts array is read.
            loader.allocateParts(loader.partCount);
            
            parts = loader.parts;
            hiddenParts = loader.hiddenParts;
            loaded = true;
            resources = pak;
            FrameImage spriteSheet = resources.loadImage("brush");
            imageSet = new SpriteSheet(spriteSheet);
        }
        
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Drops the references to every table and to the sprite sheet, then unloads, closes and
     * forgets the resource pack.
     */
    public final void dispose()
    {
        parts = null;
        hiddenParts = null;
        sequences = null;
        partIndexes = null;
        frameIndexes = null;
        offsetsX = null;
        offsetsY = null;
        imageSet = null;
        
        if (resources != null)
        {
            resources.unload();
            resources.close();
            resources = null;
        } 
    }

    private Resources resources;

    private SpriteSheet imageSet;

    /**
     * One SpritePart per slot of a frame, indexed from 0 rather than from partBase.
     */
    private SpritePart[] parts;

    /**
     * Slot numbers whose position update resets to 0,0.
     */
    private int[] hiddenParts;

    private Sequence[] sequences;
   
    /**
     * These four flat tables are indexed by partBase + slot and hold the part number (draw layer),
     * the sprite-sheet frame, and the X and Y offsets.
     */
    private byte[] partIndexes;

    private short[] frameIndexes;

    private short[] offsetsX;
    
    private short[] offsetsY;

    private boolean looping = false;

    /**
     * Stays -1 until a sequence is played; paint and update do nothing while it is -1.
     */
    private int sequenceIndex = -1;

    private int sequenceLength;

    private int frameDuration;

    private int flags;

    /**
     * Time not yet spent on a frame step, in the same units as update's argument.
     */
    private int timeAccumulator;

    private int scaledTime;

    private int frameThreshold;

    private int frameIndex;

    private int nextFrameIndex;
    
    /**
     * Remaining wraps back to frame 0; advanceFrame decrements it.
     */
    private short loopsLeft;

    /**
     * Start of the current frame's entries in the flat tables; partCount holds its number of
     * slots.
     */
    private short partBase;

    private short partCount;

    /**
     * The following frame's window, prepared one step ahead so the end of a sequence can switch to
     * it.
     */
    private short nextPartBase;

    private short nextPartCount;

    // 16.16 fixed-point value of 240 divided by the parsed "240.0"
    private int tickFactor = (int) (1030792151040L / Resources.parseFixed("240.0"));

    private int minX = 0;

    private int maxX = 0;

    private int minY = 0;

    private int maxY = 0;

    /**
     * Scratch space shared by all instances and used only inside update.
     */
    private static int[] boundsBuffer = new int[4];

    private boolean paused = false;

    private boolean loaded = false;
}
