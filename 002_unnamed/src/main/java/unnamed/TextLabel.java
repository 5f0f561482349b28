/*
 * Widget that draws a string in a given Font and sizes its bounds to the text's width and the
 * font's height each time the text is set. When visible is false, painting is skipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget {
    private Font font;
    public String text;
    public int align = 0;
    public boolean visible;

    public TextLabel(final Font font, final String s) {
        this.visible = true;
        this.font = font;
        this.setText(s);
    }

    public TextLabel(final Font font, final String s, final int align) {
        this.visible = true;
        this.font = font;
        this.align = align;
        this.setText(s);
    }

    /**
     * stringWidth takes align, so align must be set before this call. The three-argument
     * constructor assigns it first for that reason.
     */
    public final void setText(final String text) {
        this.text = text;
        super.bounds.width = this.font.stringWidth(this.text, this.align);
        this.bounds.height = this.font.getHeight();
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.visible) {
            if (Bitmap.dirty) {
                graphics.setClip(0, 0, Display.width * 2, Display.height * 2);
                Bitmap.dirty = false;
            }
            // The text is clipped to the whole screen rectangle, not to the label's own bounds.
            this.font.drawString(graphics, this.text, this.bounds.x, this.bounds.y, Display.screenRect, this.align);
        }
    }
}
