/*
 * Draws a bar that shows a window of size amount at position within a range of total: a border of
 * borderWidth nested rectangles, a filled interior, and the window scaled onto the interior
 * length. Drawing narrows the clip to the bar and sets GlyphSheet.clipDirty so the next location
 * menu draw widens it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Layer {
    private int orientation;
    /**
     * Defaults to the screen height, as amount does, so a fresh bar shows a window covering the
     * whole range.
     */
    public int total;
    public int position;
    public int amount;
    public int backColor;
    public int fillColor;
    public int barColor;
    public int borderWidth;

    public ProgressBar(final int orientation) {
        this.total = Screen2.screenHeight;
        this.position = 0;
        this.amount = Screen2.screenHeight;
        this.backColor = -5263441;
        this.fillColor = -5263441;
        this.barColor = -1;
        this.borderWidth = 1;
        this.orientation = orientation;
    }

    public final void setPosition(final int n) {
        // Keeps the window inside the range; with total 400 and amount 100 the position stays in
        // 0..300.
        this.position = FixedMath.clamp(n, 0, this.total - this.amount);
    }

    public final void render(final Graphics graphics) {
        // Nothing is drawn when the window is larger than the range or the range is empty, which
        // also keeps the divisions below off zero.
        if (this.total < this.amount || this.total <= 0) {
            return;
        }
        graphics.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        GlyphSheet.clipDirty = true;
        graphics.setColor(this.backColor);
        // Each rectangle is inset one pixel further, giving a border borderWidth pixels thick.
        for (int i = 0; i < this.borderWidth; ++i) {
            graphics.drawRect(this.bounds.x + i, this.bounds.y + i, this.bounds.width - 1 - i * 2, this.bounds.height - 1 - i * 2);
        }
        graphics.setColor(this.fillColor);
        graphics.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth, this.bounds.width - this.borderWidth * 2, this.bounds.height - this.borderWidth * 2);
        graphics.setColor(this.barColor);
        // Orientation 1 draws the bar horizontally, anything else vertically
        if (this.orientation == 1) {
            // Offset and length scale by the inner length over total with integer division: inner
            // width 100, total 400, position 150 and amount 100 give an offset of 37 and a length
            // of 25.
            graphics.fillRect(this.bounds.x + this.borderWidth + this.position * (this.bounds.width - this.borderWidth * 2) / this.total, this.bounds.y + this.borderWidth, this.amount * (this.bounds.width - this.borderWidth * 2) / this.total, this.bounds.height - this.borderWidth * 2);
            return;
        }
        graphics.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth + this.position * (this.bounds.height - this.borderWidth * 2) / this.total, this.bounds.width - this.borderWidth * 2, this.amount * (this.bounds.height - this.borderWidth * 2) / this.total);
    }
}
