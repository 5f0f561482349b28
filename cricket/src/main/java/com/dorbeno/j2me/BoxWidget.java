/*
 * Wraps a TextBlock holding one string, sizes itself to the laid-out text and moves that text to
 * its own position each time it is painted.
 */
package com.dorbeno.j2me;

import javax.microedition.lcdui.Graphics;

public final class BoxWidget extends MapWidget
{
    public TextBlock body;
    public boolean visible = true;

    public BoxWidget(int alignFlags, BitmapFont font, String text)
    {
        body = new TextBlock();
        body.alignFlags = alignFlags;
        body.rowHeight = font.getLineHeight();
        body.addText(font, text);
    }

    public final void layout()
    {
        body.bounds.x = bounds.x;
        body.bounds.y = bounds.y;
        body.bounds.width = bounds.width;
        body.bounds.height = bounds.height;
        body.layout2();
        // The box size shrinks to the measured text, so the next layout starts from that size, not
        // the original area.
        bounds.width = body.layoutBounds.width;
        bounds.height = body.layoutBounds.height;
    }

    public final void paint(Graphics g)
    {
        if (visible)
        {
            body.bounds.x = bounds.x;
            body.bounds.y = bounds.y;
            body.paint(g);
        }
    }
}
