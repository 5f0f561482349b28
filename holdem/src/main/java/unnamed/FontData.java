package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sheet of an image archive (FontFileReader): an image cut into frames. Fonts use the frames
 * as glyphs, the table and menus as sprites. Written from its callers; no part holds the class.
 * A sheet the archive lacks has no frames: its sizes are 0 and it draws nothing.
 */
public final class FontData {

    public Image image;
    public int glyphCount;
    /** Per frame: x, y, width, height, offset, ascent. */
    private short[] rects;

    public FontData(Image image, short[] rects) {
        this.image = image;
        this.rects = rects == null ? new short[0] : rects;
        glyphCount = this.rects.length / 6;
    }

    /** Lets the image go (GameController.loadBackground, before the next venue loads). */
    public final void dispose() {
        image = null;
    }

    private short at(int frame, int field) {
        if (frame < 0 || frame >= glyphCount) return 0;
        return rects[frame * 6 + field];
    }

    public final short frameWidth(int frame) {
        return at(frame, 2);
    }

    public final short frameHeight(int frame) {
        return at(frame, 3);
    }

    public final int frameOffset(int frame) {
        return at(frame, 4);
    }

    public final short getOffset(int frame) {
        return at(frame, 4);
    }

    public final short getAdvance(int frame) {
        return at(frame, 2);
    }

    public final short getAscent(int frame) {
        return at(frame, 5);
    }

    public final short getDescent(int frame) {
        return (short) (at(frame, 3) - at(frame, 5));
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        drawFrame(g, frame, 0, x, y, anchor, 0);
    }

    /** sub picks a frame that many frames on (a suit beside its rank); transform as drawRegion. */
    public final void drawFrame(Graphics g, int frame, int sub, int x, int y, int anchor, int transform) {
        frame += sub;
        if (image == null || frame < 0 || frame >= glyphCount || frameWidth(frame) <= 0 || frameHeight(frame) <= 0) {
            return;
        }
        g.drawRegion(image, at(frame, 0), at(frame, 1), frameWidth(frame), frameHeight(frame), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Draws a glyph inside the clip rectangle {x, y, width, height}. */
    public final void drawGlyph(Graphics g, int frame, int x, int y, int[] clip) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(clip[0], clip[1], clip[2], clip[3]);
        drawFrame(g, frame, x, y);
        g.setClip(cx, cy, cw, ch);
    }
}
