/*
 * Holds the frames of one animation: a rectangle for each frame, and either one image per frame or
 * a few sheet images that frames share through frameIndex. Sheet names are kept in names for
 * reloading. Frames are drawn with viewport culling, an optional x/y swap and an optional clip
 * rectangle. Static flags shared by all sequences control culling, mirroring and a one-time clip
 * reset. Images can be freed and reloaded through AnimationSet.loadImage, either all at once or
 * only the sheets that a range of frames uses.
 */
package com.dorbeno.j2me;

import unnamed.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSequence
{
  /**
   * Sheet index for each frame; null when frames use sheet 0 or their own images.
   */
  public byte[] frameIndex;
  public Image[] images;
  public Rect[] regions;

  public Vector names;

  public int count;
  public int filled;
  public boolean perFrame;

  public static boolean cullDisabled;
  public static boolean mirrored = false;

  private static int[] clipBuf = new int[4];
  public static boolean clipDirty = false;

  public ImageSequence()
  {
    names = new Vector();
  }

  public final int addName(String name)
  {
    int index;

    if((index = indexOfName(name)) == -1)
    {
      index = names.size();
      names.addElement(name);
    }
    return index;
  }

  public final int indexOfName(String name)
  {
    for(int i = 0; i < names.size(); i++)
      if(((String) names.elementAt(i)).equals(name))
        return i;

    return -1;
  }

  /**
   * Without frameIndex, a per-frame sequence uses that frame's own image and any other sequence
   * uses image 0.
   */
  private Image frameImage(int frame)
  {
    if(frameIndex == null)
    {
      if(perFrame)
        return images[frame];

      return images[0];
    }
    return images[frameIndex[frame]];
  }

  public static ImageSequence createFromPath(String path)
  {
    ImageSequence seq;

    seq = new ImageSequence();

    // The stored name is kept without the leading '/', which is added back for the resource load.
    if(path.startsWith("/"))
      path = path.substring(1, path.length());

    seq.addName(path);

    seq.images = new Image[1];
    seq.regions = new Rect[1];

    seq.images[0] = AnimationSet.loadImage("/" + path);
    seq.regions[0] = new Rect(0, 0, seq.images[0].getWidth(), seq.images[0].getHeight());
    seq.count = 1;

    return seq;
  }

  public static ImageSequence createBlank(int width, int height, int count)
  {
    ImageSequence seq;

    try
    {
      seq = new ImageSequence();

      seq.images = new Image[count];
      seq.regions = new Rect[count];

      seq.count = count;

      // Only image 0 is created; copyFrame draws frames into it side by side and also fills in
      // regions.
      seq.images[0] = Image.createImage(width, height);

      return seq;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return null;
  }

  public final void copyFrame(ImageSequence from, int src, int dest)
  {
    try
    {
      // Frame dest is placed dest frame-widths to the right, so with 16-pixel frames, frame 2
      // lands at x 32 of the target image.
      regions[dest] = new Rect(dest * from.regions[src].width, 0, from.regions[src].width, from.regions[src].height);
      if(from.frameImage(src) != null)
      {
        from.draw(frameImage(dest).getGraphics(), src, regions[dest].x, regions[dest].y);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void unload()
  {
    for(int i = 0; i < images.length; i++)
      images[i] = null;
  }

  public final void reload()
  {
    String path;

    for(int i = 0; i < images.length; i++)
    {
      path = (String) names.elementAt(i);
      if(images[i] == null)
        images[i] = AnimationSet.loadImage("/" + path);
    }
  }

  /**
   * Builds a bit mask of the sheets used by frames position to position + span - 1, frees every
   * other sheet first, then loads the missing ones. Position 4 and span 3 with frameIndex 1,1,2
   * give mask 0b110, so sheet 0 is freed and sheets 1 and 2 are kept or loaded. frameIndex must be
   * set.
   */
  public final void updateVisible(int position, int span)
  {
    int loadFlags = 0;

    for(int i = 0; i < count; i++)
      if(i >= position && i - position < span)
        loadFlags |= (1 << frameIndex[i]);

    for(int i = 0; i < images.length; i++)
      if((loadFlags & (1 << i)) == 0)
        images[i] = null;

    String path;
    for(int i = 0; i < images.length; i++)
    {
      if((loadFlags & (1 << i)) != 0)
      {
        path = (String) names.elementAt(i);
        if(images[i] == null)
          images[i] = AnimationSet.loadImage("/" + path);
      }
    }
  }

  public final void draw(Graphics g, int frame, int x, int y)
  {
    try
    {
      if(frameImage(frame) == null)
        return;

      // Mirrored drawing swaps the axes and adds the frame width to the new y.
      if(mirrored)
      {
        int t = x;
        x = y;
        y = t + regions[frame].width;
      }

      // Frames lying wholly outside the screen area offset by the viewport are skipped, unless
      // cullDisabled is set.
      if(cullDisabled == false && (x + regions[frame].width <= GameScreenBase.viewport.x || x - GameScreenBase.viewport.x >= GameScreenBase.screenWidth || y + regions[frame].height <= GameScreenBase.viewport.y || y - GameScreenBase.viewport.y >= GameScreenBase.screenHeight))
        return;

      if(!perFrame)
      {
        // A dirty clip is widened to twice the screen size once, and then the flag is cleared.
        // Anchor 20 is TOP | LEFT.
        if(clipDirty)
        {
          g.setClip(0, 0, 2 * GameScreenBase.screenWidth, 2 * GameScreenBase.screenHeight);
          clipDirty = false;
        }
        g.drawRegion(frameImage(frame), regions[frame].x, regions[frame].y, regions[frame].width, regions[frame].height, 0, x, y, 20);
      }
      else
      {
        if(clipDirty)
        {
          g.setClip(0, 0, 2 * GameScreenBase.screenWidth, 2 * GameScreenBase.screenHeight);
          clipDirty = false;
        }
        g.drawImage(frameImage(frame), x, y, 20);
      }
    }
    catch(Exception e)
    {
      return;
    }
  }

  public final void drawClipped(Graphics g, int frame, int x, int y, int[] bounds)
  {
    try
    {

      if(frameImage(frame) == null)
        return;

      // Intersects the frame with bounds {x, y, width, height} into the shared clipBuf and shifts
      // the source by the amount cut off: x 10 and width 20 against bounds x 15 and width 30 give
      // x 15, width 15 and a source offset of 5.
      clipBuf[0] = (x > bounds[0] ? x : bounds[0]);
      clipBuf[1] = (y > bounds[1] ? y : bounds[1]);

      clipBuf[2] = (x + regions[frame].width < bounds[0] + bounds[2] ? x + regions[frame].width : bounds[0] + bounds[2]) - clipBuf[0];
      clipBuf[3] = (y + regions[frame].height < bounds[1] + bounds[3] ? y + regions[frame].height : bounds[1] + bounds[3]) - clipBuf[1];

      if(clipBuf[2] > 0 && clipBuf[3] > 0)
      {
        if(clipDirty)
        {
          g.setClip(0, 0, 2 * GameScreenBase.screenWidth, 2 * GameScreenBase.screenHeight);
          clipDirty = false;
        }
        g.drawRegion(frameImage(frame), regions[frame].x + (clipBuf[0] - x), regions[frame].y + (clipBuf[1] - y), clipBuf[2], clipBuf[3], 0, clipBuf[0], clipBuf[1], 20);
      }
    }
    catch(Exception e)
    {
    }
  }
}
