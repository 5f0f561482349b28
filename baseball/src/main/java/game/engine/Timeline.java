/*
 * Wraps one string into lines that all share one font and one fixed lineHeight, then positions
 * them. setText sets the lines and textBounds, and layout reads textBounds to find the vertical
 * start, so layout must run after setText. paint does nothing until a font is set.
 */
package game.engine;

import unnamed.Rect;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text label of several lines inside bounds: setText wraps the text to the width, layout places
 * the lines. Align 1 centres each line; anchor 3 also centres the block vertically in bounds.
 */
public final class Timeline extends Widget {
    public int align = 0;
    public int anchor = 0;
    public int lineHeight = 10;
    public Rect textBounds = new Rect(0, 0, 0, 0);
    private Font font;
    private Vector lines = new Vector();
    private int top = 0;

    /**
     * The font is kept, so paint still runs after a reset but has no lines to draw.
     */
    public final void reset() {
        this.lines.removeAllElements();
        this.textBounds.width = 0;
        this.textBounds.height = 0;
    }

    public final void clear() {
        this.reset();
    }

    public final void setText(Font font, String text) {
        this.font = font;
        // Wraps to the full width with no inset, unlike TextBlock.
        this.lines = TextBlock.wrap(font, text, this.bounds.width);
        int w = 0;
        for (int i = 0; i < this.lines.size(); ++i) {
            int lw = font.measure((String) this.lines.elementAt(i));
            w = lw > w ? lw : w;
        }
        this.textBounds.width = (short) w;
        // The height uses the lineHeight field, not the font's own, and paint steps by the same
        // field.
        this.textBounds.height = (short) (this.lines.size() * this.lineHeight);
    }

    public final void layout() {
        this.textBounds.x = (short) (this.bounds.x + (this.bounds.width - this.textBounds.width) / 2);
        // With bounds height 50 and three lines at 10, the height is 30 and top is 10. Other
        // anchors start at the top.
        this.top = this.anchor == 3 ? (this.bounds.height - this.textBounds.height) / 2 : 0;
    }

    public final void paint(Graphics g) {
        if (this.font == null) {
            return;
        }
        if (SpriteSheet.clipActive) {
            g.setClip(0, 0, GameState.screenWidth << 1, GameState.screenHeight << 1);
            SpriteSheet.clipActive = false;
        }
        int y = this.bounds.y + this.top;
        for (int i = 0; i < this.lines.size(); ++i) {
            String line = (String) this.lines.elementAt(i);
            int x = this.align == 1 ? this.bounds.x + (this.bounds.width - this.font.measure(line)) / 2 : this.bounds.x;
            this.font.drawText(g, line, x, y, GameState.viewport);
            y += this.lineHeight;
        }
    }
}
