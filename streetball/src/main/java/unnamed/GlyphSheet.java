/*
 * Stores a sheet of frames, each a rectangle cut from one of its images, and draws frames clipped
 * to Screen2's clip rectangle. init sizes the frame table and the image array, and setFrame fills
 * one frame, using the 8-slot layout when flag bit 2 is set and the 4-slot one otherwise. Image
 * names live in paths, whose index matches the slot in images, so release can drop the images and
 * reload can fetch the missing ones again through ResourceBank. The drawing methods share two
 * static scratch arrays and the static clipDirty flag, which TextLabel also clears after resetting
 * the clip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphSheet {
   private static boolean debug;
   private byte flags;
   public int frameCount;
   private short[] frames;
   private byte bytesPerFrame;
   public Vector paths = new Vector();
   public Image[] images;
   public byte[] imageIndices;
   /**
    * Scratch arrays shared by all sheets: drawFrame and drawGlyph overwrite them on every call, so
    * draws must not overlap across threads.
    */
   private static int[] bounds = new int[4];
   private static int[] drawRect = new int[4];
   /**
    * Set by other code after it narrows the Graphics clip; the next drawer widens the clip to
    * twice the screen size and clears the flag.
    */
   public static boolean clipDirty = false;

   // with flag 2 each frame holds 8 values (region, crop size, offsets, original size), otherwise 4
   public final void init(byte flags, int frameCount, int imageCount) {
      this.flags = flags;
      this.frameCount = frameCount;
      this.bytesPerFrame = (byte)((this.flags & 2) != 0?8:4);
      // One flat array; frame f starts at f * bytesPerFrame.
      this.frames = new short[this.frameCount * this.bytesPerFrame];
      // With a single image the per-frame index table is left null, and getImage then always uses
      // images[0].
      if(imageCount > 1) {
         this.imageIndices = new byte[this.frameCount];
      }

      this.images = new Image[imageCount];
   }

   public final short frameWidth(int frame) {
      // With flag 2 this is the original size in slots 6 and 7; otherwise slots 2 and 3 hold the
      // size, so frameWidth and frameHeight return a size, not a position.
      return (this.flags & 2) != 0?this.frames[frame * this.bytesPerFrame + 6]:this.frames[frame * this.bytesPerFrame + 2];
   }

   public final short frameHeight(int frame) {
      return (this.flags & 2) != 0?this.frames[frame * this.bytesPerFrame + 7]:this.frames[frame * this.bytesPerFrame + 3];
   }

   private short getRegionX(int frame) {
      return this.frames[frame * this.bytesPerFrame + 0];
   }

   private short getRegionY(int frame) {
      return this.frames[frame * this.bytesPerFrame + 1];
   }

   // The draw offset of slots 4 and 5 exists only with flag 2; otherwise it is 0.
   public final short getOffsetX(int frame) {
      return (this.flags & 2) != 0?this.frames[frame * this.bytesPerFrame + 4]:0;
   }

   public final short getOffsetY(int frame) {
      return (this.flags & 2) != 0?this.frames[frame * this.bytesPerFrame + 5]:0;
   }

   // Slots 2 and 3: the size of the image region that drawing takes (with flag 2 the crop size).
   public final short getOrigWidth(int frame) {
      return this.frames[frame * this.bytesPerFrame + 2];
   }

   public final short getOrigHeight(int frame) {
      return this.frames[frame * this.bytesPerFrame + 3];
   }

   /**
    * Layout per frame with flag 2: 0-1 region, 2-3 crop size, 4-5 draw offset, 6-7 original size.
    * Without it only the region and crop size (as slots 2-3) are stored and the other arguments
    * are dropped.
    */
   public final void setFrame(int frame, int regionX, int regionY, int cropWidth, int cropHeight, int offsetX, int offsetY, int origWidth, int origHeight) {
      if((2 & this.flags) != 0) {
         this.frames[frame * this.bytesPerFrame + 0] = (short)regionX;
         this.frames[frame * this.bytesPerFrame + 1] = (short)regionY;
         this.frames[frame * this.bytesPerFrame + 4] = (short)offsetX;
         this.frames[frame * this.bytesPerFrame + 5] = (short)offsetY;
         this.frames[frame * this.bytesPerFrame + 2] = (short)cropWidth;
         this.frames[frame * this.bytesPerFrame + 3] = (short)cropHeight;
         this.frames[frame * this.bytesPerFrame + 6] = (short)origWidth;
         this.frames[frame * this.bytesPerFrame + 7] = (short)origHeight;
         System.out.println(new StringBuffer("SET RECT : cropWidth : ").append(cropWidth).append(" : cropHeight : ").append(cropHeight).append(" : origWidth : ").append(origWidth).append(" : origHeight : ").append(origHeight).toString());
      } else {
         this.frames[frame * this.bytesPerFrame + 0] = (short)regionX;
         this.frames[frame * this.bytesPerFrame + 1] = (short)regionY;
         this.frames[frame * this.bytesPerFrame + 2] = (short)cropWidth;
         this.frames[frame * this.bytesPerFrame + 3] = (short)cropHeight;
      }

   }

   /**
    * Adds a name only once: a repeated name returns its existing index, so the index of a name
    * stays its slot in images.
    */
   public final int addPath(String name) {
      int index = this.pathIndex(name);
      if(index == -1) {
         index = this.paths.size();
         this.paths.addElement(name);
      }

      return index;
   }

   public final int pathIndex(String name) {
      for(int i = 0; i < this.paths.size(); ++i) {
         String current = (String)this.paths.elementAt(i);
         if(current.equals(name)) {
            return i;
         }
      }

      return -1;
   }

   public final Image getImage(int frame) {
      return this.imageIndices == null?this.images[0]:this.images[this.imageIndices[frame]];
   }

   /**
    * A leading slash is stripped so that the stored name has none; it is put back when loading.
    * The result is a single frame covering the whole image, or a 0x0 frame if the image failed to
    * load. Flags are 0, so the short layout is used and the offset and original-size arguments are
    * dropped.
    */
   public static GlyphSheet load(String path) {
      GlyphSheet sheet = new GlyphSheet();
      if(path.startsWith("/")) {
         path = path.substring(1, path.length());
      }

      sheet.addPath(path);
      sheet.init((byte)0, 1, 1);
      sheet.images[0] = ResourceBank.loadImage(new StringBuffer("/").append(path).toString());
      if(sheet.images[0] != null) {
         sheet.setFrame(0, 0, 0, sheet.images[0].getWidth(), sheet.images[0].getHeight(), 0, 0, 0, 0);
      } else {
         sheet.setFrame(0, 0, 0, 0, 0, 0, 0, 0, 0);
      }

      return sheet;
   }

   public final void release() {
      for(int i = 0; i < this.images.length; ++i) {
         this.images[i] = null;
      }

   }

   /**
    * Only null slots are loaded, so calling this after release restores every image, while images
    * that are still held are kept.
    */
   public final void reload() {
      for(int i = 0; i < this.paths.size(); ++i) {
         String name = (String)this.paths.elementAt(i);
         if(this.images[i] == null) {
            this.images[i] = ResourceBank.loadImage(new StringBuffer("/").append(name).toString());
         }
      }

   }

   /**
    * Applies the frame's draw offset (flag 2 only), then clips against a copy of Screen2's current
    * clip rectangle through drawGlyph.
    */
   public final void drawFrame(Graphics g, int frame, int x, int y) {
      if((2 & this.flags) != 0) {
         x += (this.flags & 2) != 0?this.frames[frame * this.bytesPerFrame + 4]:(short)0;
         y += (this.flags & 2) != 0?this.frames[frame * this.bytesPerFrame + 5]:(short)0;
      }

      bounds[0] = Screen2.clipRect.x;
      bounds[1] = Screen2.clipRect.y;
      bounds[2] = Screen2.clipRect.width;
      bounds[3] = Screen2.clipRect.height;
      this.drawGlyph(g, frame, x, y, bounds);
   }

   /**
    * Skips frames entirely outside the clip or the screen, then draws the region mirrored
    * horizontally (transform 2) with its top-left at (x, y); failures of any kind are silently
    * dropped.
    */
   public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
      try {
         if(this.getImage(frame) == null) {
            return;
         }

         if(x + this.getOrigWidth(frame) <= Screen2.clipRect.x || x - Screen2.clipRect.x >= Screen2.screenWidth || y + this.getOrigHeight(frame) <= Screen2.clipRect.y || y - Screen2.clipRect.y >= Screen2.screenHeight) {
            return;
         }

         // When another drawer has narrowed the clip it sets clipDirty; the clip is widened to
         // twice the screen size once before the next draw.
         if(clipDirty) {
            g.setClip(0, 0, Screen2.screenWidth << 1, Screen2.screenHeight << 1);
            clipDirty = false;
         }

         // The width is clamped to the image edge: with regionX 100, a width of 50 and an image
         // 120 wide, 20 columns are drawn.
         int width = (this.getRegionX(frame) + this.getOrigWidth(frame) < this.getImage(frame).getWidth()?this.getRegionX(frame) + this.getOrigWidth(frame):this.getImage(frame).getWidth()) - this.getRegionX(frame);
         int height = (this.getRegionY(frame) + this.getOrigHeight(frame) < this.getImage(frame).getHeight()?this.getRegionY(frame) + this.getOrigHeight(frame):this.getImage(frame).getHeight()) - this.getRegionY(frame);
         g.drawRegion(this.getImage(frame), this.getRegionX(frame), this.getRegionY(frame), width, height, 2, x, y, 20);
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Cuts the frame to the intersection of its rectangle with clip, given as {x, y, width,
    * height}, and moves the source region by the same amount. For example, x -10, clip x 0, width
    * 30 and clip width 240 give destination x 0, width 20 and source x regionX + 10.
    */
   public final void drawGlyph(Graphics g, int frame, int x, int y, int[] clip) {
      try {
         if(this.getImage(frame) == null) {
            return;
         }

         drawRect[0] = x > clip[0]?x:clip[0];
         drawRect[1] = y > clip[1]?y:clip[1];
         int width = (this.getRegionX(frame) + this.getOrigWidth(frame) < this.getImage(frame).getWidth()?this.getRegionX(frame) + this.getOrigWidth(frame):this.getImage(frame).getWidth()) - this.getRegionX(frame);
         int height = (this.getRegionY(frame) + this.getOrigHeight(frame) < this.getImage(frame).getHeight()?this.getRegionY(frame) + this.getOrigHeight(frame):this.getImage(frame).getHeight()) - this.getRegionY(frame);
         drawRect[2] = (x + width < clip[0] + clip[2]?x + width:clip[0] + clip[2]) - drawRect[0];
         drawRect[3] = (y + height < clip[1] + clip[3]?y + height:clip[1] + clip[3]) - drawRect[1];
         // An empty or negative intersection means nothing is visible, and drawing stops before
         // the clip is touched.
         if(drawRect[2] <= 0 || drawRect[3] <= 0) {
            return;
         }

         if(clipDirty) {
            g.setClip(0, 0, Screen2.screenWidth << 1, Screen2.screenHeight << 1);
            clipDirty = false;
         }

         g.drawRegion(this.getImage(frame), this.getRegionX(frame) + (drawRect[0] - x), this.getRegionY(frame) + (drawRect[1] - y), drawRect[2], drawRect[3], 0, drawRect[0], drawRect[1], 20);
      } catch (Exception e) {
         return;
      }
   }
}
