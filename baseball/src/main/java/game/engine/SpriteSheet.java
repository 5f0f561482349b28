/*
 * Draws named frames cut out of one or more images. frameData keeps four shorts per frame (x, y,
 * width, height in the source image). Each draw clips the Graphics to the frame's screen box and
 * paints the whole image shifted so only that frame shows. images[0] is the picture unless
 * imageIndex picks one per frame, and while that image is null drawing does nothing. Both draw
 * methods leave the clip set and raise clipActive, so callers know the clip must be reset.
 */
package game.engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private static boolean loaded = false;
    public int frameCount;
    public int cellWidth;
    public int cellHeight;
    public short[] frameData;
    public Vector names = new Vector();
    public Image[] images;
    /**
     * Per-frame index into images; when null, every frame uses images[0].
     */
    public byte[] imageIndex;
    private static int[] clipBuffer = new int[4];
    public static boolean clipActive = false;

    private short getFrameX(int frame) {
        return this.frameData[frame << 2];
    }

    private short getFrameY(int frame) {
        return this.frameData[(frame << 2) + 1];
    }

    public final short getFrameWidth(int frame) {
        return this.frameData[(frame << 2) + 2];
    }

    public final short getFrameHeight(int frame) {
        return this.frameData[(frame << 2) + 3];
    }

    /**
     * Linear search over the frame names that returns the first equal one, or -1.
     */
    public final int indexOf(String name) {
        for(int i = 0; i < this.names.size(); ++i) {
            String candidate;
            if ((candidate = (String)this.names.elementAt(i)).equals(name)) {
                return i;
            }
        }

        return -1;
    }

    private Image getFrameImage(int frame) {
        return this.imageIndex == null ? this.images[0] : this.images[this.imageIndex[frame]];
    }

    /**
     * Skipped unless the frame box overlaps the screen offset by the viewport: with viewport x 0
     * and width 176, a 20-wide frame at x = -20 or x = 176 is not drawn, but at x = -19 it is.
     * Anchor 20 is TOP | LEFT. A bad frame index or missing images throws inside and is swallowed,
     * so nothing is drawn.
     */
    public final void draw(Graphics g, int frame, int x, int y) {
        try {
            if (this.getFrameImage(frame) == null) {
                return;
            }

            if (x + this.getFrameWidth(frame) > GameState.viewport.x && x - GameState.viewport.x < GameState.screenWidth && y + this.getFrameHeight(frame) > GameState.viewport.y && y - GameState.viewport.y < GameState.screenHeight) {
                g.setClip(x, y, this.getFrameWidth(frame), this.getFrameHeight(frame));
                clipActive = true;
                g.drawImage(this.getFrameImage(frame), x - this.getFrameX(frame), y - this.getFrameY(frame), 20);
                return;
            }
        } catch (Exception e) {
        }

    }

    /**
     * clip is {x, y, width, height}. The frame is first trimmed to the image's size and then
     * intersected with clip: a 20-wide frame at x = 10 against clip x 0, width 25 gives a clip
     * from 10 to 25, width 15. Nothing is drawn when the overlap is empty.
     */
    public final void drawClipped(Graphics g, int frame, int x, int y, int[] clip) {
        try {
            if (this.getFrameImage(frame) == null) {
                return;
            }

            clipBuffer[0] = x > clip[0] ? x : clip[0];
            clipBuffer[1] = y > clip[1] ? y : clip[1];
            int right = this.getFrameX(frame) + this.getFrameWidth(frame) < this.getFrameImage(frame).getWidth() ? this.getFrameX(frame) + this.getFrameWidth(frame) : this.getFrameImage(frame).getWidth();
            int bottom = this.getFrameY(frame) + this.getFrameHeight(frame) < this.getFrameImage(frame).getHeight() ? this.getFrameY(frame) + this.getFrameHeight(frame) : this.getFrameImage(frame).getHeight();
            clipBuffer[2] = (x + (right - this.getFrameX(frame)) < clip[0] + clip[2] ? x + (right - this.getFrameX(frame)) : clip[0] + clip[2]) - clipBuffer[0];
            clipBuffer[3] = (y + (bottom - this.getFrameY(frame)) < clip[1] + clip[3] ? y + (bottom - this.getFrameY(frame)) : clip[1] + clip[3]) - clipBuffer[1];
            if (clipBuffer[2] > 0 && clipBuffer[3] > 0) {
                g.setClip(clipBuffer[0], clipBuffer[1], clipBuffer[2], clipBuffer[3]);
                clipActive = true;
                g.drawImage(this.getFrameImage(frame), x - this.getFrameX(frame), y - this.getFrameY(frame), 20);
                return;
            }
        } catch (Exception e) {
        }

    }
}
