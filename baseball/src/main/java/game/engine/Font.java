/*
 * Renders text with a bitmap font whose glyphs are frames of a sprite sheet taken from an
 * AnimationFile. glyphIndex maps each character to a frame, and measure and drawText both use it
 * to advance by glyph width plus letterSpacing. drawString shifts the point for its anchor and
 * then calls drawText. drawText copies its clip into the static clipValues array, which all
 * instances share.
 */
package game.engine;

import unnamed.Rect;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: one sprite sheet whose frames are the glyphs, each frame named by its character.
 */
public final class Font {
    /** Clip {x, y, width, height} handed to SpriteSheet.drawClipped; filled before each use. */
    public static int[] clipValues = new int[4];
    public SpriteSheet glyphs;
    public int letterSpacing = 1;
    public int spacingY = 0;
    public int baseline = 0;
    /**
     * Default advance for characters with no glyph; the constructor replaces it with two thirds of
     * the width of 'A' when that glyph exists, e.g. a width of 9 gives 6.
     */
    private int spaceWidth = 4;

    public Font(AnimationFile file, String name) {
        this.glyphs = file.getSheet(name);
        if (this.glyphs == null) {
            // A missing sheet leaves an empty one, so frameData has length 0 and getHeight falls
            // back to 8.
            this.glyphs = new SpriteSheet();
            this.glyphs.frameData = new short[0];
        }
        short space = this.glyphIndex('A');
        if (space != -1) {
            this.spaceWidth = this.glyphs.getFrameWidth(space) * 2 / 3;
        }
    }

    public final short glyphIndex(char ch) {
        int i = this.glyphs.indexOf(String.valueOf(ch));
        if (i == -1 && ch >= 'a' && ch <= 'z') {
            // Subtracting 32 maps 'a'..'z' to 'A'..'Z', e.g. 'b' (98) becomes 'B' (66).
            i = this.glyphs.indexOf(String.valueOf((char) (ch - 32)));
        }
        return (short) i;
    }

    public final short getHeight() {
        // Fewer than four shorts means there is no frame, so the height is 8; otherwise it is
        // frame 0's height.
        return this.glyphs.frameData.length < 4 ? 8 : this.glyphs.getFrameHeight(0);
    }

    public final short lineHeight() {
        return (short) (this.getHeight() + this.spacingY);
    }

    public final short measure(String text) {
        int w = 0;
        int best = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                // A newline ends a line, and only the widest line is kept.
                best = w > best ? w : best;
                w = 0;
                continue;
            }
            short glyph = this.glyphIndex(ch);
            w += (glyph == -1 ? this.spaceWidth : this.glyphs.getFrameWidth(glyph)) + this.letterSpacing;
        }
        w = w > best ? w : best;
        // Drops the trailing spacing: glyph widths 5 and 6 with spacing 1 give 13, then 12.
        return (short) (w > 0 ? w - this.letterSpacing : 0);
    }

    public final void drawText(Graphics g, String text, int x, int y, Rect clip) {
        // The static array is overwritten on every call, so all fonts share it.
        clipValues[0] = clip.x;
        clipValues[1] = clip.y;
        clipValues[2] = clip.width;
        clipValues[3] = clip.height;
        int cx = x;
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                cx = x;
                y += this.lineHeight();
                continue;
            }
            short glyph = this.glyphIndex(ch);
            if (glyph == -1) {
                // A character with no glyph draws nothing and advances by one space.
                cx += this.spaceWidth + this.letterSpacing;
            } else {
                this.glyphs.drawClipped(g, glyph, cx, y + this.baseline, clipValues);
                cx += this.glyphs.getFrameWidth(glyph) + this.letterSpacing;
            }
        }
    }

    /** Draws at x, y taken as the anchor point (Graphics HCENTER / RIGHT / BOTTOM honoured). */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.measure(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.measure(text);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM lifts by one line's height, even for multi-line text.
            y -= this.getHeight();
        }
        this.drawText(g, text, x, y, GameState.viewport);
    }
}
