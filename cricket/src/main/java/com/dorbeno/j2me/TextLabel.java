/*
 * Single-line text widget sized by its bitmap font: setText stores the text, takes the width from
 * the font's wrapped measurement and the height from one line height. paint draws the text centred
 * at the bounds origin, and only while visible.
 */
package com.dorbeno.j2me;

import unnamed.*;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends MapWidget
{
    private BitmapFont font;
    public String text;
    public int style;
    public boolean visible;
    
    public TextLabel(final BitmapFont bitmapFont, final String text) {
        this.style = 0;
        this.visible = true;
        this.font = bitmapFont;
        this.setText(text);
    }
    
    public TextLabel(final BitmapFont font, final String text, final int style) {
        this.style = 0;
        this.visible = true;
        this.font = font;
        this.style = style;
        this.setText(text);
    }
    
    /**
     * Both constructors go through here, so the bounds are sized before any layout reads them.
     */
    public final void setText(final String text) {
        this.text = text;
        final Rect measureWrapped = this.font.measureWrapped(this.text, this.style);
        this.bounds.width = measureWrapped.width;
        this.bounds.height = this.font.getLineHeight();
    }
    
    public final void paint(final Graphics graphics) {
        if (this.visible) {
            if (ImageSequence.clipDirty) {
                graphics.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
                ImageSequence.clipDirty = false;
            }
            this.font.drawTextCentered(graphics, this.text, this.bounds.x, this.bounds.y, GameScreenBase.viewport, this.style);
        }
    }
}
