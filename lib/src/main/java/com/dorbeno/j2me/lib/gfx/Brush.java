/*
 * Draws one frame of an ImageSequence centred on a SkeletonBone's position, either as is or
 * mirrored. An optional overlay sequence is drawn over it, using the same frame index and
 * centring. getBounds reports the rectangle that the base sequence occupies for a frame.
 */
package com.dorbeno.j2me.lib.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Brush
{

  public ImageSequence sprites;//frames
  public ImageSequence overlay;
  /**
   * Frame count of the base sequence. It is 1 when the sequence is null.
   */
  public int spriteCount;


  public Brush()
  {
  };

  public Brush(ImageSequence seq)
  {
    setSequence(seq);
  }

  /**
   * A null sequence is logged and leaves the brush with nothing to draw and a frame count of 1.
   */
  private void setSequence(ImageSequence seq)
  {
    if (seq != null)
    {
      sprites = seq;
      spriteCount = seq.numFrames;
    }
    else
    {
      System.out.println("brushset has null ImageSequence");
      sprites = null;
      spriteCount = 1;
    }
  }

  // offsetX and offsetY are added to pos
  public final void draw(Graphics g, int frame, SkeletonBone pos, int offsetX, int offsetY, boolean overlaysEnabled, boolean mirrored)
  {


       
     if (sprites != null)
      {
        // Centres the frame on the bone. For example, with pos.x 100, offsetX 5 and a frame 32
        // pixels wide, drawing starts at 89.
        int x0 = offsetX + pos.x - (sprites.getRectWidth(frame) >> 1);
        int y0 = offsetY + pos.y - (sprites.getRectHeight(frame) >> 1);
         
        if (mirrored)
            sprites.drawImageTrans(g,frame, x0, y0, Sprite.TRANS_MIRROR);
        else
            sprites.drawImage(g, frame, x0, y0);


      }



        // Drawn after the base frame so it appears on top. It is drawn even when sprites is null,
        // as long as overlaysEnabled is set.
        if (overlay != null && overlaysEnabled)
        {
          int x2 = offsetX + pos.x - (overlay.getRectWidth(frame) >> 1);
          int y2 = offsetY + pos.y - (overlay.getRectHeight(frame) >> 1);
          if (mirrored)
            overlay.drawImageTrans(g, frame, x2, y2,Sprite.TRANS_MIRROR);
          else
            overlay.drawImage(g, frame, x2, y2);

        }

  }

  public final void getBounds(SkeletonBone pos, int frame, int[] bounds)
  {
    // sprites must be non-null. bounds receives left, top, width and height, centred on pos.
    bounds[0] = pos.x - (sprites.getRectWidth(frame) >> 1);
    bounds[1] = pos.y - (sprites.getRectHeight(frame) >> 1);
    bounds[2] = sprites.getRectWidth(frame);
    bounds[3] = sprites.getRectHeight(frame);
  }


};
