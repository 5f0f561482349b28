/*
 * Draws a four-row stat table for the entry returned by BallTables.currentIndex(): a filled and
 * outlined box with a vertical rule after the caption column, rules between rows, a caption per
 * row and a 14-segment bar per row. layout sets the height to four row heights and stores in
 * barOffset the widest caption width plus one pixel. paint and drawSegmentBar use barOffset as the
 * x where bars start, so layout must run first. Each stat is read as a percentage and turned into
 * a 16.16 fraction that decides how many segments are lit.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ColorUtil;
import com.dorbeno.j2me.lib.gfx.RenderState;
import com.dorbeno.j2me.lib.gfx.Viewport;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.core.Component;
import com.dorbeno.j2me.lib.ui.theme.Theme;

import javax.microedition.lcdui.Graphics;

final class StatsPanel extends Component
{
    /**
     * Distance from the panel's left edge to the bar area, set by layout.
     */
    private int barOffset;
    private final BallTables stats;

    StatsPanel(BallTables stats)
    {
        this.stats = stats;
    }

    public final void layout()
    {
        bounds.height = (short) (BallTables.getRowHeight(stats) << 2);
        // Reset so the maximum below covers only the current captions.
        barOffset = 0;

        // bars start right of the widest caption
        long temp = Theme.labelFont.stringWidth("" + Strings.get(116));
        int max = barOffset;
        barOffset = max > temp ? max : (int) temp;

        temp = Theme.labelFont.stringWidth("" + Strings.get(117));
        max = barOffset;
        barOffset = max > temp ? max : (int) temp;

        temp = Theme.labelFont.stringWidth("" + Strings.get(118));
        max = barOffset;
        barOffset = max > temp ? max : (int) temp;

        temp = Theme.labelFont.stringWidth("" + Strings.get(120));
        max = barOffset;
        barOffset = max > temp ? max : (int) temp;

        // Leaves one pixel between the widest caption and the vertical rule.
        barOffset++;
    }

    public final void paint(Graphics g)
    {
        // When RenderState.clipDirty is set, the clip is reset to the whole screen, twice each
        // half size, and the flag is cleared. The check is repeated after the captions, so the
        // bars also get the full-screen clip if the flag has been set by then.
        if (RenderState.clipDirty) {
            g.setClip(0, 0, Viewport.halfWidth << 1, Viewport.halfHeight << 1);
            RenderState.clipDirty = false;
        }
        g.setColor(199168);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(1910790);
        g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        // Vertical rule between captions and bars, then three horizontal rules separating the four
        // rows.
        g.drawLine(bounds.x + barOffset, bounds.y, bounds.x + barOffset, bounds.y + bounds.height);
        g.drawLine(bounds.x, bounds.y + BallTables.getRowHeight(stats), bounds.x + bounds.width,
                   bounds.y + BallTables.getRowHeight(stats));
        g.drawLine(bounds.x, bounds.y + 2 * BallTables.getRowHeight(stats), bounds.x + bounds.width,
                   bounds.y + 2 * BallTables.getRowHeight(stats));
        g.drawLine(bounds.x, bounds.y + 3 * BallTables.getRowHeight(stats), bounds.x + bounds.width,
                   bounds.y + 3 * BallTables.getRowHeight(stats));
        int textTop = bounds.y + Viewport.scale(2);
        // Captions start at x 0 and scale(2) below each row's top.
        Theme.labelFont.drawString(g, "" + Strings.get(116), 0, textTop, bounds);
        Theme.labelFont.drawString(g, "" + Strings.get(117), 0, textTop + BallTables.getRowHeight(stats), bounds);
        Theme.labelFont.drawString(g, "" + Strings.get(118), 0, textTop + (BallTables.getRowHeight(stats) << 1), bounds);
        Theme.labelFont.drawString(g, "" + Strings.get(120), 0, textTop + BallTables.getRowHeight(stats) * 3, bounds);
        if (RenderState.clipDirty) {
            g.setClip(0, 0, Viewport.halfWidth << 1, Viewport.halfHeight << 1);
            RenderState.clipDirty = false;
        }

        // Each bar is inset scale(4) from the top and bottom of its row.
        int barHeight = BallTables.getRowHeight(stats) - Viewport.scale(8);
        int yStart = bounds.y + Viewport.scale(4);
        int current = BallTables.currentIndex();

        // stat values are percentages, converted to 16.16 fractions
        drawSegmentBar(g, (BallTables.getStat(current, 0) < 0 ? -(-BallTables.getStat(current, 0) << 16) : BallTables.getStat(current, 0) << 16) / 100, yStart, barHeight);
        // A stat of 50, for example, gives (50 << 16) / 100 = 32768, which is 0.5.
        drawSegmentBar(g, (BallTables.getStat(current, 1) < 0 ? -(-BallTables.getStat(current, 1) << 16) : BallTables.getStat(current, 1) << 16) / 100, yStart + BallTables.getRowHeight(stats), barHeight);
        drawSegmentBar(g, (BallTables.getStat(current, 2) < 0 ? -(-BallTables.getStat(current, 2) << 16) : BallTables.getStat(current, 2) << 16) / 100, yStart + (BallTables.getRowHeight(stats) << 1), barHeight);
        drawSegmentBar(g, (BallTables.getStat(current, 3) < 0 ? -(-BallTables.getStat(current, 3) << 16) : BallTables.getStat(current, 3) << 16) / 100, yStart + BallTables.getRowHeight(stats) * 3, barHeight);
    }

    /**
     * Draws 14 equal segments across the width to the right of barOffset, with a pad on both
     * sides. fraction is 16.16 and sets how many segments are lit.
     */
    private void drawSegmentBar(Graphics g, int fraction, int y, int h)
    {
        int width = bounds.width;
        int pad = Viewport.scale(4);
        int totalWidth = width - barOffset - (pad << 1);
        // Integer division drops the remainder, so the bar can stop a few pixels short of the
        // right pad; each segment keeps a 2-pixel gap.
        int segWidth = totalWidth / 14;
        int segInner = segWidth - 2;

        // shadows
        g.setColor(0);
        for (int i = 0; i < 14; i++) {
            // A black shadow one pixel right and down sits behind every segment, lit or not.
            g.fillRect(bounds.x + barOffset + pad + 1 + i * segWidth, y + 1, segInner, h);
        }

        // Scales by 15.0 (983040), keeps the integer part and clamps it to 0..14. A fraction of
        // 0.5 gives 7.5, so 7 segments are lit, and any fraction from 14/15 upward lights all 14.
        int filledFixed = ((fraction ^ 0xf0000) & 0x8000000) != 0
                          ? -(int) (-fraction * 983040L >> 16)
                          : (int) (fraction * 983040L >> 16);
        int filled = filledFixed < 0 ? -(-filledFixed >> 16) : filledFixed >> 16;
        filled = filled < 0 ? 0 : (filled > 14 ? 14 : filled);

        for (int i = 0; i < 14; i++) {
            // t is i / 13 in 16.16, because 851968 is 13 << 16. It runs from 0 for the first
            // segment to 1.0 for the last, so a lit segment's colour depends on its position, not
            // on the fill amount.
            int t = (int) (( (i < 0? -(-i << 16):i << 16) * (long) 65536) / 851968);
            int color;
            if (i < filled) {
                color = ColorUtil.blend(t, 85089, 15415858);
            } else {
                // Unlit segments share one fixed colour.
                color = 2436130;
            }
            g.setColor(color);
            g.fillRect(bounds.x + barOffset + pad + i * segWidth, y, segInner, h);
        }
    }
}
