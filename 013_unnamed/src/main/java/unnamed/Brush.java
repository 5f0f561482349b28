package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Brush
{

  public Sprite sprite;//frames
  public Sprite overlay;
  public int frameCount;


  public Brush()
  {
  };

  public Brush(Sprite seq)
  {
    setSequence(seq);
  }

  private void setSequence(Sprite seq)
  {
    if (seq != null)
    {
      sprite = seq;
      frameCount = seq.frameCount;
    }
    else
    {
      System.out.println("brushset has null ImageSequence");
      sprite = null;
      frameCount = 1;
    }
  }

  // drawFrame and z are the x and y offsets added to pos
  public final void draw(Graphics g, int frame, Position pos, int drawFrame, int z, boolean overlaysEnabled, boolean mirrored)
  {


       
     if (sprite != null)
      {
        // The sprite is centred on pos plus the offsets. A 20-wide frame at pos.x 100 with no
        // offset starts at x 90.
        int x0 = drawFrame + pos.x - (sprite.getWidth(frame) >> 1);
        int y0 = z + pos.y - (sprite.getHeight(frame) >> 1);
         
        if (mirrored)
            sprite.draw(g,frame, x0, y0, 2);
        else
            sprite.draw(g, frame, x0, y0);


      }



        if (overlay != null && overlaysEnabled)
        {
          // The overlay is centred by its own frame size, using the same frame index as the
          // sprite.
          int x2 = drawFrame + pos.x - (overlay.getWidth(frame) >> 1);
          int y2 = z + pos.y - (overlay.getHeight(frame) >> 1);
          if (mirrored)
            overlay.draw(g, frame, x2, y2,2);
          else
            overlay.draw(g, frame, x2, y2);

        }

  }

  public final void getBounds(Position pos, int frame, int[] bounds)
  {
    // sprite must be non-null. bounds receives left, top, width and height, centred on pos.
    bounds[0] = pos.x - (sprite.getWidth(frame) >> 1);
    bounds[1] = pos.y - (sprite.getHeight(frame) >> 1);
    bounds[2] = sprite.getWidth(frame);
    bounds[3] = sprite.getHeight(frame);
  }


};
