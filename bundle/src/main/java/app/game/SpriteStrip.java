/*
 * Draws one frame of a horizontal strip image by clipping to that frame's rectangle and shifting
 * the image left by the frame's offset. The constructor turns the widths into start offsets and
 * loads the image; if loading fails, draw does nothing.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames side by side in one image, of the widths given; a frame is drawn by clipping.
 */
public final class SpriteStrip {
    private Image image;
    private final int[] widths;
    private final int[] offsets;

    public SpriteStrip(String name, int[] widths) {
        this.widths = widths;
        this.offsets = new int[widths.length];
        for (int i = 1; i < widths.length; ++i) {
            // Offsets are running sums; widths {8, 12, 10} give offsets {0, 8, 20}.
            this.offsets[i] = this.offsets[i - 1] + widths[i - 1];
        }
        try {
            this.image = Image.createImage(name);
        } catch (Exception e) {
            this.image = null;
        }
    }

    public int frameWidth(int frame) {
        return this.widths[frame];
    }

    public void draw(Graphics g, int frame, int x, int y) {
        if (this.image == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, this.widths[frame], this.image.getHeight());
        // For frame 2 at x 50, the image is drawn at 30, so its columns 20 to 29 land on 50 to 59.
        g.drawImage(this.image, x - this.offsets[frame], y, Graphics.TOP | Graphics.LEFT);
        // Restoring the saved clip keeps later drawing from being confined to this frame.
        g.setClip(cx, cy, cw, ch);
    }
}
