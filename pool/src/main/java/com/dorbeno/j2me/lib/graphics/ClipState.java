/*
 * Holds a set of sprite frames cut from one or more images and draws them clipped to
 * GameCanvas.clipRect. Frame rectangles are stored in one flat short array, four shorts per frame,
 * or eight when flag value 2 is set; the eight-short layout adds a draw offset and a separate crop
 * size. Image file names are kept in names, and images holds the loaded Image for each name at the
 * same index. imageIndices maps frames to images only when there is more than one image.
 * FontLoader builds these objects from its index files and finds already loaded images through
 * them, and load makes a one-frame clip for a single PNG.
 */
package com.dorbeno.j2me.lib.graphics;

import com.dorbeno.j2me.lib.sys.MathUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipState {
    private static boolean _loaded = false;

    // Flags
    private byte  flags;
    public  int   frameCount;
    /**
     * Number of shorts per frame in frames: 4, or 8 when flag value 2 is set.
     */
    private byte  stride;
    private short[] frames;
    public  Vector     names = new Vector();
    public  Image[] images;
    /**
     * Image slot for each frame; it is null when init was given at most one image, and then
     * getImage uses images[0] for every frame.
     */
    public  byte[]  imageIndices;

    // Shared scratch arrays for the draw methods.
    private static int[] clipX = new int[4];
    /**
     * These scratch arrays are static, so all instances share them and draw calls must not run at
     * the same time.
     */
    private static int[] drawParam = new int[4];

    // When true, the graphics clip is reset to the full screen before the
    // next draw and the flag is cleared.
    public static boolean clipDirty = false;

    /**
     * Must run before setFrame or any draw, because it allocates the frame array and the image
     * slots; calling it again discards earlier frames.
     */
    public final void init(byte flags, int frames, int images) {
        this.flags = flags;
        this.frameCount = frames;
        this.stride = (byte)(((this.flags & 2) != 0) ? 8 : 4);
        this.frames = new short[this.frameCount * this.stride];
        if (images > 1) this.imageIndices = new byte[this.frameCount];
        this.images = new Image[images];
    }

    /**
     * Cropped width: slot 6 in the eight-short layout, slot 2 in the four-short layout.
     */
    public final short getWidth2(int i) {
        if ((this.flags & 2) != 0) return this.frames[(i * this.stride) + 6];
        return this.frames[(i * this.stride) + 2];
    }

    public final short getHeight2(int i) {
        if ((this.flags & 2) != 0) return this.frames[(i * this.stride) + 7];
        return this.frames[(i * this.stride) + 3];
    }

    private short getSrcX(int i) {
        return this.frames[i * this.stride];
    }

    private short getSrcY(int i) {
        return this.frames[i * this.stride + 1];
    }

    /**
     * Slot 2 holds the frame width in the four-short layout and the original width in the
     * eight-short layout.
     */
    private short getOffsetX(int i) {
        return this.frames[i * this.stride + 2];
    }

    private short getOffsetY(int i) {
        return this.frames[i * this.stride + 3];
    }

    /**
     * The eight-short layout stores srcX, srcY, origWidth, origHeight, the two offset values and
     * then cropWidth, cropHeight, in that slot order. The four-short layout keeps only srcX, srcY,
     * cropWidth and cropHeight. Every value is narrowed to short, so values outside that range
     * wrap.
     */
    public final void setFrame(int i, int cropX0, int cropY0, int cropWidth, int cropHeight, int origX0, int origX1, int origWidth, int origHeight) {
        if ((2 & this.flags) != 0) {
            this.frames[i * this.stride] = (short) cropX0;
            this.frames[(i * this.stride) + 1] = (short) cropY0;
            this.frames[(i * this.stride) + 4] = (short) origX0;
            this.frames[(i * this.stride) + 5] = (short) origX1;
            this.frames[(i * this.stride) + 2] = (short) origWidth;
            this.frames[(i * this.stride) + 3] = (short) origHeight;
            this.frames[(i * this.stride) + 6] = (short) cropWidth;
            this.frames[(i * this.stride) + 7] = (short) cropHeight;
            System.out.println("SET RECT : cropWidth : " + cropWidth + " : cropHeight : " + cropHeight + " : origWidth : " + origWidth + " : origHeight : " + origHeight);
        } else {
            this.frames[i * this.stride] = (short) cropX0;
            this.frames[(i * this.stride) + 1] = (short) cropY0;
            this.frames[(i * this.stride) + 2] = (short) cropWidth;
            this.frames[(i * this.stride) + 3] = (short) cropHeight;
        }
    }

    /**
     * A duplicate name returns its existing index, so each file name is stored once and its index
     * stays stable.
     */
    public final int addName(String str) {
        int index = findName(str);
        if (index == -1) {
            index = this.names.size();
            this.names.addElement(str);
        }
        return index;
    }

    /**
     * Linear search with equals; returns -1 when the name is absent.
     */
    public final int findName(String str) {
        String name;
        for (int i = 0; i < this.names.size(); i++) {
            name = (String)names.elementAt(i);
            if (name.equals(str)) {
                return i;
            }
        }
        return -1;
    }

    private Image getImage(int i) {
        if (this.imageIndices == null) {
            return this.images[0];
        }
        return this.images[this.imageIndices[i]];
    }

    /**
     * Builds a clip with one frame and one image slot from a single PNG path. The leading slash is
     * stripped so the stored name matches the names FontLoader builds, and it is added back for
     * the lookup.
     */
    public static ClipState load(String str) {
        ClipState r = new ClipState();
        if (str.startsWith("/")) {
            str = str.substring(1, str.length());
        }
        r.names = new Vector();
        r.addName(str);
        r.init((byte) 0, 1, 1);

        r.images[0] = FontLoader.findImage("/" + str);
        // If the image is not found, the frame gets zero size and images[0] stays null, so the
        // draw methods return without drawing.
        if (r.images[0] != null) {
            r.setFrame(0, 0, 0, r.images[0].getWidth(), r.images[0].getHeight(), 0, 0, 0, 0);
        }
        else {
            r.setFrame(0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        return r;
    }

    /**
     * Drops the image references; names and frames are kept so loadImages can restore the images.
     */
    public final void releaseImages() {
        int i = 0;
        while( i < this.images.length ) {
            this.images[i] = null;
            i++;
        }
    }

    /**
     * Fills only the empty slots, using the name at the same index; findImage may return an Image
     * already held by another loaded clip.
     */
    public final void loadImages() {
        String str;
        for (int i = 0; i < this.names.size(); i++) {
            str = (String) this.names.elementAt(i);
            if (this.images[i] == null) {
                this.images[i] = FontLoader.findImage("/" + str);
            }
        }
    }

    // Applies the frame's draw offset, then clips to GameCanvas.clipRect.
    public final void draw(Graphics g, int i, int canvasX, int canvasY) {
        // The offsets in slots 4 and 5 apply only in the eight-short layout.
        if ((2 & this.flags) != 0) {
            canvasX += ((flags & 2) != 0) ? this.frames[(i * this.stride) + 4] : 0;
            canvasY += ((flags & 2) != 0) ? this.frames[(i * this.stride) + 5] : 0;
        }

        // Copies the global clip into the shared scratch array, because drawInRect takes the clip
        // as x, y, width, height in an int array.
        clipX[0] = GameCanvas.clipRect.x;
        clipX[1] = GameCanvas.clipRect.y;
        clipX[2] = GameCanvas.clipRect.width;
        clipX[3] = GameCanvas.clipRect.height;
        drawInRect(g, i, canvasX, canvasY, clipX);
    }

    /**
     * Draws the whole frame region with a Graphics transform and does not crop it to clipRect; it
     * draws only when the frame position passes a rough overlap test against clipRect and the
     * screen size.
     */
    public final void drawTransformed(Graphics g, int i, int canvasX, int canvasY, int transform) {
        try {
            if (this.getImage(i) == null) {
                return;
            }
            if (canvasX + this.getOffsetX(i) > GameCanvas.clipRect.x
                && canvasX - GameCanvas.clipRect.x < GameCanvas.screenWidth
                && canvasY + this.getOffsetY(i) > GameCanvas.clipRect.y
                && canvasY - GameCanvas.clipRect.y < GameCanvas.screenHeight) {

                if (clipDirty) {
                    g.setClip(0, 0, GameCanvas.screenWidth << 1, GameCanvas.screenHeight << 1);
                    clipDirty = false;
                }

                // The region is cut at the image's right and bottom edges: srcX 60 with width 50
                // on an 80-pixel-wide image gives 20.
                int width = MathUtil.min(this.getSrcX(i) + this.getWidth2(i), this.getImage(i).getWidth()) - this.getSrcX(i);
                int height = MathUtil.min(this.getSrcY(i) + this.getHeight2(i), this.getImage(i).getHeight()) - this.getSrcY(i);
                g.drawRegion(this.getImage(i), this.getSrcX(i), this.getSrcY(i), width, height, transform, canvasX, canvasY, Graphics.TOP|Graphics.LEFT);
            }
        } catch (Exception e) {
            // Any exception ends the draw without output.
            return;
        }
    }

    /**
     * expectedSize is the clip rectangle as x, y, width, height. Any exception ends the draw
     * without output.
     */
    public final void drawInRect(Graphics g, int i, int canvasX, int canvasY, int[] expectedSize) {
        try {
            if (this.getImage(i) == null) {
                return;
            }

            // Intersect draw position with clipping region to set g.drawRegion  arguments
            drawParam[0] = MathUtil.max(canvasX, expectedSize[0]);
            drawParam[1] = MathUtil.max(canvasY, expectedSize[1]);

            int width = MathUtil.min(this.getSrcX(i) + this.getWidth2(i), this.getImage(i).getWidth()) - this.getSrcX(i);
            int height = MathUtil.min(this.getSrcY(i) + this.getHeight2(i), this.getImage(i).getHeight()) - this.getSrcY(i);
            // Example: canvasX 5, clip x 10 and width 100, frame width 20. Then drawParam[0] is 10
            // and the width is min(25, 110) - 10 = 15, and the source x moves forward by 5 below.
            drawParam[2] = MathUtil.min(canvasX + width, expectedSize[0] + expectedSize[2]) - drawParam[0];
            drawParam[3] = MathUtil.min(canvasY + height, expectedSize[1] + expectedSize[3]) - drawParam[1];
            // return if nothing to draw
            if (drawParam[2] <= 0 || drawParam[3] <= 0) {
                return;
            }

            // Lifts any leftover clip so drawRegion alone limits the output to the computed
            // rectangle.
            if (clipDirty) {
                g.setClip(0, 0, GameCanvas.screenWidth << 1, GameCanvas.screenHeight << 1);
                clipDirty = false;
            }

            // The source origin moves by the same amount the destination was pushed inward, so the
            // visible part stays where it would be in an unclipped draw.
            g.drawRegion(this.getImage(i), this.getSrcX(i) + (drawParam[0] - canvasX), this.getSrcY(i) + (drawParam[1] - canvasY), drawParam[2], drawParam[3], 0, drawParam[0], drawParam[1], Graphics.TOP|Graphics.LEFT);
        } catch (Exception e) {
            return;
        }
    }
}
