/*
 * Draws one frame of an ImageSequence with a white one-pixel outline and a black drop shadow
 * offset down and right. The frame can be clipped to a rectangle. drawFrame is static and shared;
 * paint clips it to the game viewport. Clip state is coordinated with other drawing through the
 * static ImageSequence.clipDirty flag.
 */
package com.dorbeno.j2me;

import unnamed.*;

import javax.microedition.lcdui.Graphics;

public final class FramedSprite extends FrameSprite
{
    public FramedSprite(ImageSequence sprites, int frame)
    {
        super(sprites, frame);
        // Makes room for the outline and the shadow around the frame.
        bounds.width += 3;
        bounds.height += 3;
    }

    public static void drawFrame(Graphics g, ImageSequence sprites, int frame, int x, int y, int[] clipRect)
    {
        if (clipRect == null)
        {
            if (ImageSequence.clipDirty)
            {
                // A clip left by earlier clipped drawing is reset to a full-screen area before
                // drawing unclipped. The same check after the draw undoes any clip the sequence
                // itself left.
                g.setClip(0, 0, GameScreenBase.screenWidth * 2, GameScreenBase.screenHeight * 2);
                ImageSequence.clipDirty = false;
            }
            g.setColor(0x000000);
            g.fillRect(x + 2, y + 2, sprites.regions[frame].width + 2, sprites.regions[frame].height + 2);
            sprites.draw(g, frame, x + 1, y + 1);

            if (ImageSequence.clipDirty)
            {
                g.setClip(0, 0, GameScreenBase.screenWidth * 2, GameScreenBase.screenHeight * 2);
                ImageSequence.clipDirty = false;
            }
        }
        else
        {
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            ImageSequence.clipDirty = true;
            g.setColor(0x000000);
            g.fillRect(x + 2, y + 2, sprites.regions[frame].width + 2, sprites.regions[frame].height + 2);
            sprites.drawClipped(g, frame, x + 1, y + 1, clipRect);
            // The clip is set again after drawClipped and the flag is raised, so the next
            // unclipped draw resets it.
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            ImageSequence.clipDirty = true;
        }

        g.setColor(0xffffff);
        g.drawRect(x, y, sprites.regions[frame].width + 1, sprites.regions[frame].height + 1);
    }

    public final void paint(Graphics g)
    {
        clipRect[0] = GameScreenBase.viewport.x;
        clipRect[1] = GameScreenBase.viewport.y;
        clipRect[2] = GameScreenBase.viewport.width;
        clipRect[3] = GameScreenBase.viewport.height;
        drawFrame(g, sprites, frame, bounds.x, bounds.y, clipRect);
    }
}
