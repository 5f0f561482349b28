/*
 * Holds one or more images and a table of rectangular regions inside them, each region being one
 * drawable frame. Frames map to images through frameMap, and names keeps one path per image so
 * that images can be dropped and later reloaded from the same paths. The draw methods skip frames
 * outside the current clip area, clamp each region to its image, and then draw it with
 * Graphics.drawRegion. A static clipReset flag, which TextItem also honors, makes the next draw
 * reset the graphics clip first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {

   /**
    * When true, drawFrame and drawFrameTransformed skip their off-screen test.
    */
   public static boolean alwaysDraw = false;
   public int frameCount;
   public int index;
   /**
    * Four shorts per frame: source x, source y, width and height.
    */
   public short[] regions;
   public Vector names = new Vector();
   public Image[] images;
   /**
    * The image index for each frame; when this is null, every frame comes from images[0].
    */
   public byte[] frameMap;
   private static int[] scratch = new int[4];
   /**
    * Shared across all frame sets; once set, the next draw widens the clip to twice the screen
    * size and clears the flag.
    */
   public static boolean clipReset = false;


   public final short getX(int frame) {
      return this.regions[frame << 2];
   }

   
   public final short getY(int frame) {
      return this.regions[(frame << 2) + 1];
   }

   
   public final short getWidth2(int frame) {
      return this.regions[(frame << 2) + 2];
   }

   
   public final short getHeight2(int frame) {
      return this.regions[(frame << 2) + 3];
   }

   
   public final void setRegion(int frame, int x, int y, int width, int height) {
      frame <<= 2;
      this.regions[frame] = (short)x;
      this.regions[frame + 1] = (short)y;
      this.regions[frame + 2] = (short)width;
      this.regions[frame + 3] = (short)height;
   }

   
   /**
    * Returns the existing index for a name that is already present, so each name is stored only
    * once.
    */
   public final int addName(String name) {
      int index;
      if((index = this.indexOfName(name)) == -1) {
         index = this.names.size();
         this.names.addElement(name);
      }

      return index;
   }

   
   public final int indexOfName(String name) {
      for(int i = 0; i < this.names.size(); ++i) {
         String entry;
         if((entry = (String)this.names.elementAt(i)).equals(name)) {
            return i;
         }
      }

      return -1;
   }

   
   public final Image getImage(int frame) {
      return this.frameMap == null?this.images[0]:this.images[this.frameMap[frame]];
   }

   
   /**
    * Builds a single-frame set whose region covers the whole image at the given path; a leading
    * slash is dropped from the stored name and added back when loading.
    */
   public static final FrameSet load(String path) {
      FrameSet frameSet = new FrameSet();
      if(path.startsWith("/")) {
         path = path.substring(1, path.length());
      }

      frameSet.addName(path);
      frameSet.images = new Image[1];
      frameSet.regions = new short[4];
      frameSet.images[0] = SpriteLoader.loadImage("/" + path);
      if(frameSet.images[0] != null) {
         frameSet.setRegion(0, 0, 0, frameSet.images[0].getWidth(), frameSet.images[0].getHeight());
      } else {
         frameSet.setRegion(0, 0, 0, 0, 0);
      }

      frameSet.frameCount = 1;
      return frameSet;
   }

   
   public final void releaseImages() {
      for(int i = 0; i < this.images.length; ++i) {
         this.images[i] = null;
      }

   }

   
   /**
    * Only entries that were released to null are loaded again, each from the name at the same
    * index.
    */
   public final void reloadImages() {
      for(int i = 0; i < this.images.length; ++i) {
         String name = (String)this.names.elementAt(i);
         if(this.images[i] == null) {
            this.images[i] = SpriteLoader.loadImage("/" + name);
         }
      }

   }

   
   public final void drawFrame(Graphics g, int frame, int x, int y) {
      try {
         if(this.getImage(frame) == null) {
            return;
         }

         // Skips frames that lie entirely left of or above the current clip, or at least a screen
         // width or height past its origin.
         if(!alwaysDraw && (x + this.getWidth2(frame) <= BaseCanvas.currentClip.x || x - BaseCanvas.currentClip.x >= BaseCanvas.screenWidth || y + this.getHeight2(frame) <= BaseCanvas.currentClip.y || y - BaseCanvas.currentClip.y >= BaseCanvas.screenHeight)) {
            return;
         }

         if(clipReset) {
            g.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
            clipReset = false;
         }

         // The region is cut at the image's right and bottom edges, so a region larger than its
         // image draws only the overlap.
         int width = FixedMath.min((int)(this.getX(frame) + this.getWidth2(frame)), this.getImage(frame).getWidth()) - this.getX(frame);
         int height = FixedMath.min((int)(this.getY(frame) + this.getHeight2(frame)), this.getImage(frame).getHeight()) - this.getY(frame);
         // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner.
         g.drawRegion(this.getImage(frame), this.getX(frame), this.getY(frame), width, height, 0, x, y, 20);
      } catch (Exception e) {
         // Any exception during drawing is printed, and the frame is skipped.
         e.printStackTrace();
      }
   }

   
   /**
    * Works like drawFrame but passes a drawRegion transform and discards exceptions without
    * printing them.
    */
   public final void drawFrameTransformed(Graphics g, int frame, int x, int y, int transform) {
      try {
         if(this.getImage(frame) == null) {
            return;
         }

         if(!alwaysDraw && (x + this.getWidth2(frame) <= BaseCanvas.currentClip.x || x - BaseCanvas.currentClip.x >= BaseCanvas.screenWidth || y + this.getHeight2(frame) <= BaseCanvas.currentClip.y || y - BaseCanvas.currentClip.y >= BaseCanvas.screenHeight)) {
            return;
         }

         if(clipReset) {
            g.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
            clipReset = false;
         }

         int width = FixedMath.min((int)(this.getX(frame) + this.getWidth2(frame)), this.getImage(frame).getWidth()) - this.getX(frame);
         int height = FixedMath.min((int)(this.getY(frame) + this.getHeight2(frame)), this.getImage(frame).getHeight()) - this.getY(frame);
         g.drawRegion(this.getImage(frame), this.getX(frame), this.getY(frame), width, height, transform, x, y, 20);
      } catch (Exception e) {
         ;
      }
   }

   
   /**
    * clip holds x, y, width and height; the frame is drawn only where its destination rectangle
    * overlaps the clip, and no screen-size test is made.
    */
   public final void drawFrameClipped(Graphics g, int frame, int x, int y, int[] clip) {
      try {
         if(this.getImage(frame) == null) {
            return;
         }

         // The visible rectangle is the intersection of the destination rectangle and the clip,
         // kept in a static scratch array shared by all instances.
         scratch[0] = FixedMath.max(x, clip[0]);
         scratch[1] = FixedMath.max(y, clip[1]);
         int width = FixedMath.min((int)(this.getX(frame) + this.getWidth2(frame)), this.getImage(frame).getWidth()) - this.getX(frame);
         int height = FixedMath.min((int)(this.getY(frame) + this.getHeight2(frame)), this.getImage(frame).getHeight()) - this.getY(frame);
         scratch[2] = FixedMath.min(x + width, clip[0] + clip[2]) - scratch[0];
         scratch[3] = FixedMath.min(y + height, clip[1] + clip[3]) - scratch[1];
         if(scratch[2] > 0 && scratch[3] > 0) {
            if(clipReset) {
               g.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
               clipReset = false;
            }

            // The source origin moves by the amount cut from the left and top. Example: x 10 and
            // clip x 14 give a visible x of 14, so drawing starts 4 pixels into the region.
            g.drawRegion(this.getImage(frame), this.getX(frame) + (scratch[0] - x), this.getY(frame) + (scratch[1] - y), scratch[2], scratch[3], 0, scratch[0], scratch[1], 20);
         }
      } catch (Exception e) {
         ;
      }
   }
}
