/*
 * Scroll-position bar: a bordered track whose filled thumb shows a window of length visible,
 * starting at value, within a range of total. It runs across or down depending on orientation.
 */
package com.dorbeno.j2me;

import unnamed.*;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends MapWidget
{
    public int total;
    public int value;
    public int visible;
    public int trackColor;
    public int fillColor;
    public int barColor;
    public int borderWidth;
    private int orientation;

    public ProgressBar(int orientation)
    {
        total = GameScreenBase.screenHeight;
        value = 0;
        visible = GameScreenBase.screenHeight;
        trackColor = 0xFFAFAFAF;
        fillColor = 0xFFAFAFAF;
        barColor = 0xFFFFFFFF;
        borderWidth = 1;
        this.orientation = orientation;
    }

    public final void setValue(int newValue)
    {
        // Clamps into 0..total-visible so the thumb never runs past the track end. For example,
        // total 200, visible 50 and 180 give 150.
        value = newValue < 0 ? 0 : newValue > total - visible ? total - visible : newValue;
    }

    public final void paint(Graphics g)
    {
        // Nothing is drawn when the visible window is larger than the range.
        if (total >= visible)
        {
            g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
            ImageSequence.clipDirty = true;

            g.setColor(trackColor);
            for (int i = 0; i < borderWidth; i++)
            {
                // Draws borderWidth nested one-pixel rectangles, each inset one pixel more than
                // the last.
                g.drawRect(bounds.x + i, bounds.y + i, bounds.width - 1 - i * 2, bounds.height - 1 - i * 2);
            }

            g.setColor(fillColor);
            g.fillRect(bounds.x + borderWidth, bounds.y + borderWidth,
                       bounds.width - borderWidth * 2, bounds.height - borderWidth * 2);

            g.setColor(barColor);
            if (orientation == 1)
            {
                // Orientation 1 runs horizontally. Offset and length are scaled by the inner size
                // over total: inner width 98, total 200, visible 50 and value 150 give offset 73
                // and length 24.
                g.fillRect(bounds.x + borderWidth + value * (bounds.width - borderWidth * 2) / total,
                           bounds.y + borderWidth,
                           visible * (bounds.width - borderWidth * 2) / total,
                           bounds.height - borderWidth * 2);
            }
            else
            {
                g.fillRect(bounds.x + borderWidth,
                           bounds.y + borderWidth + value * (bounds.height - borderWidth * 2) / total,
                           bounds.width - borderWidth * 2,
                           visible * (bounds.height - borderWidth * 2) / total);
            }
        }
    }
}
