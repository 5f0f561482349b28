/*
 * Holds frames as rectangles over one or more images and draws them with MIDP Graphics. The x, y,
 * w and h of frame i sit at regions[4i] to regions[4i+3]. imageIndex maps a frame to its image, or
 * is null when all frames share images[0]. Each draw resets the clip to the screen, clamps the
 * frame to its image's edge, and widens the clip to twice the screen size once when clipDirty is
 * set, clearing the flag.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

    private static boolean initialized = false;

    public short regions[];
    public int count;
    /**
     * Next frame slot that AtlasLoader fills; count is the total number of frames.
     */
    public int cursor;
    /**
     * Distinct image names; images holds the loaded image at the same index.
     */
    public Vector names = new Vector();
    public Image images[];
    public byte imageIndex[];
    
    /**
     * Shared scratch rectangle for drawFrameClipped, overwritten on every call.
     */
    private static int TEMP_RECT_ARRAY[] = new int[4];
    public static boolean clipDirty = false;

    private short getX(int i) {
        return regions[(i << 2)];
    }

    private short getY(int i) {
        return regions[(i << 2) + 1];
    }

    public final short getWidth2(int i) {
        return regions[(i << 2) + 2];
    }

    public final short getHeight2(int i) {
        return regions[(i << 2) + 3];
    }

    public final void setRegion(int i, int x, int y, int w, int h) {
        int idx = i << 2;
        regions[idx] = (short)x;
        regions[idx + 1] = (short)y;
        regions[idx + 2] = (short)w;
        regions[idx + 3] = (short)h;
    }

    /**
     * Returns the existing index for a duplicate name, so each name appears once.
     */
    public final int addName(String name) {
        int index;
        if ((index = findName(name)) != -1) {
            return index;
        }
        index = names.size();
        names.addElement(name);
        return index;
    }

    public final int findName(String name) {
        for (int i = 0; i < names.size(); i++) {
            String s = (String)names.elementAt(i);
            if (s.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private Image getImage(int i) {
        if (imageIndex == null) {
            return images[0];
        }
        return images[imageIndex[i]];
    }

    /**
     * Builds a three-frame sheet backed by one blank mutable image in images[0]; with imageIndex
     * null, every frame resolves to it. Prints the stack trace and returns null if creation fails.
     */
    public static SpriteSheet create(int width, int height, int capacity) {
        try {
            SpriteSheet spritesheet = new SpriteSheet();
            spritesheet.images = new Image[3];
            spritesheet.regions = new short[12];
            spritesheet.count = 3;
            spritesheet.images[0] = Image.createImage(width, height);
            return spritesheet;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private static void clipTo(Graphics g) {
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Places tile src of another sheet at column dst of this one: region x is dst times the source
     * width and y is 0, so width 16 and dst 2 give x 32. This sheet's image must be mutable for
     * getGraphics; errors are printed.
     */
    public final void copyTileFrom(SpriteSheet spritesheet, int src, int dst) {
        try {
            setRegion(dst, dst * spritesheet.getWidth2(src), 0, spritesheet.getWidth2(src), spritesheet.getHeight2(src));
            Image source = spritesheet.getImage(src);
            if (source != null) {
                int frameWidth = Math.min(spritesheet.getX(src) + spritesheet.getWidth2(src), source.getWidth()) - spritesheet.getX(src);
                int frameHeight = Math.min(spritesheet.getY(src) + spritesheet.getHeight2(src), source.getHeight()) - spritesheet.getY(src);
                // Anchor 20 is TOP | LEFT.
                getImage(dst).getGraphics().drawRegion(source, spritesheet.getX(src), spritesheet.getY(src), frameWidth, frameHeight, Sprite.TRANS_NONE, getX(dst), getY(dst), 20);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Keeps names and regions so that loadImages can restore the images.
     */
    public final void releaseImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * Loads only missing images, by name with a leading slash.
     */
    public final void loadImages() {
        for (int i = 0; i < images.length; i++) {
            String name = (String)names.elementAt(i);
            if (images[i] == null) {
                images[i] = AtlasLoader.loadImage("/" + name);
            }
        }
    }

    public final void drawFrame(Graphics g, int index, int x, int y) {
        clipTo(g);
        try {
            if (getImage(index) == null) {
                return;
            }
            // Draws only when the frame overlaps the screen-sized window that starts at
            // BaseCanvas.viewport.
            if (x + getWidth2(index) > BaseCanvas.viewport.x && x - BaseCanvas.viewport.x < BaseCanvas.screenWidth && y + getHeight2(index) > BaseCanvas.viewport.y && y - BaseCanvas.viewport.y < BaseCanvas.screenHeight) {
                if (SpriteSheet.clipDirty) {
                    g.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
                    SpriteSheet.clipDirty = false;
                }
                // Clamps the frame to the image: x 100 and w 40 on a 120-wide image draw 20
                // pixels.
                int frameWidth = getX(index) + getWidth2(index) < getImage(index).getWidth() ? getX(index) + getWidth2(index) : getImage(index).getWidth();
                int frameHeight = getY(index) + getHeight2(index) < getImage(index).getHeight() ? getY(index) + getHeight2(index) : getImage(index).getHeight();
                g.drawRegion(getImage(index), getX(index), getY(index), frameWidth - getX(index), frameHeight - getY(index), Sprite.TRANS_NONE, x, y, 20);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same as drawFrame but passes a Sprite transform; exceptions are swallowed silently.
     */
    public final void drawFrameTransformed(Graphics g, int index, int x, int y, int transform) {
        clipTo(g);
        try {
            if (getImage(index) == null) {
                return;
            }
            if (x + getWidth2(index) > BaseCanvas.viewport.x && x - BaseCanvas.viewport.x < BaseCanvas.screenWidth && y + getHeight2(index) > BaseCanvas.viewport.y && y - BaseCanvas.viewport.y < BaseCanvas.screenHeight) {
                if (SpriteSheet.clipDirty) {
                    g.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
                    SpriteSheet.clipDirty = false;
                }
                int frameWidth = getX(index) + getWidth2(index) < getImage(index).getWidth() ? getX(index) + getWidth2(index) : getImage(index).getWidth();
                int frameHeight = getY(index) + getHeight2(index) < getImage(index).getHeight() ? getY(index) + getHeight2(index) : getImage(index).getHeight();
                g.drawRegion(getImage(index), getX(index), getY(index), frameWidth - getX(index), frameHeight - getY(index), transform, x, y, 20);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * clip holds x, y, w, h. The frame's rectangle is intersected with it and only the overlap is
     * drawn, with the source shifted by the part cut off: x 10 and clip x 20 draw from source x +
     * 10 at screen x 20. No viewport test is made here.
     */
    public final void drawFrameClipped(Graphics g, int index, int x, int y, int clip[]) {
        clipTo(g);
        try {
            if (getImage(index) == null) {
                return;
            }
            TEMP_RECT_ARRAY[0] = x > clip[0] ? x : clip[0];
            TEMP_RECT_ARRAY[1] = y > clip[1] ? y : clip[1];
            int frameWidth = getX(index) + getWidth2(index) < getImage(index).getWidth() ? getX(index) + getWidth2(index) : getImage(index).getWidth();
            int frameHeight = getY(index) + getHeight2(index) < getImage(index).getHeight() ? getY(index) + getHeight2(index) : getImage(index).getHeight();
            TEMP_RECT_ARRAY[2] = (x + (frameWidth - getX(index)) < clip[0] + clip[2] ? x + (frameWidth - getX(index)) : clip[0] + clip[2]) - TEMP_RECT_ARRAY[0];
            TEMP_RECT_ARRAY[3] = (y + (frameHeight - getY(index)) < clip[1] + clip[3] ? y + (frameHeight - getY(index)) : clip[1] + clip[3]) - TEMP_RECT_ARRAY[1];
            // An empty or negative overlap draws nothing.
            if (TEMP_RECT_ARRAY[2] > 0 && TEMP_RECT_ARRAY[3] > 0) {
                if (SpriteSheet.clipDirty) {
                    g.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
                    SpriteSheet.clipDirty = false;
                }
                g.drawRegion(getImage(index), getX(index) + (TEMP_RECT_ARRAY[0] - x), getY(index) + (TEMP_RECT_ARRAY[1] - y), TEMP_RECT_ARRAY[2], TEMP_RECT_ARRAY[3], Sprite.TRANS_NONE, TEMP_RECT_ARRAY[0], TEMP_RECT_ARRAY[1], 20);
            }
        }
        catch (Exception ex) {
        }
    }
}
