/*
 * Draws a HUD panel of five rows, each holding a text label on the left and a fourteen-segment
 * gauge on the right whose value comes from a TournamentScreen getter. onUpdate sizes the panel to
 * five lines and records the widest label plus one as the divider position. paint relies on both
 * values, so onUpdate must run first. Painting goes background, border, dividers, labels, then
 * gauges, and the shared SpriteSheet.clipDirty flag is checked before the labels and again before
 * the gauges.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

import unnamed.BaseCanvas;
import unnamed.Colors;
import unnamed.Component;
import unnamed.SceneCanvas;
import unnamed.SpriteSheet;

/**
 * HUD sub-panel displaying 5 player stat labels &amp;
 * 14-segment level gauges.
 */
final class PowerPanel extends Component {
    private final TournamentScreen stats;
    // Vertical divider position (right label area border)
    private int maxLabelWidth;

    PowerPanel(TournamentScreen stats) {
        this.stats = stats;
    }

    public final void onUpdate() {
        // Panel height = 5 stat rows
        super.bounds.height = (short)(stats.lineHeight * 5);

        // Measure widest label text, store +1 for divider line
        maxLabelWidth = 0;
        // Keeps a running maximum over the five label widths, starting from 0. The same five
        // strings are drawn in paint, so a change to one list must be mirrored in the other.
        int w = maxLabelWidth;
        maxLabelWidth = w > SceneCanvas.titleFont.measureWidth("\u5165\u7403")
                ? w
                : (int)SceneCanvas.titleFont.measureWidth("\u5165\u7403");
        w = maxLabelWidth;
        maxLabelWidth = w > SceneCanvas.titleFont.measureWidth("\u6446\u7403")
                ? w
                : (int)SceneCanvas.titleFont.measureWidth("\u6446\u7403");
        w = maxLabelWidth;
        maxLabelWidth = w > SceneCanvas.titleFont.measureWidth("\u51fb\u7403")
                ? w
                : (int)SceneCanvas.titleFont.measureWidth("\u51fb\u7403");
        w = maxLabelWidth;
        maxLabelWidth = w > SceneCanvas.titleFont.measureWidth("\u7b49\u7ea7")
                ? w
                : (int)SceneCanvas.titleFont.measureWidth("\u7b49\u7ea7");
        w = maxLabelWidth;
        maxLabelWidth = w > SceneCanvas.titleFont.measureWidth("\u52c7\u6c14")
                ? w
                : (int)SceneCanvas.titleFont.measureWidth("\u52c7\u6c14");
        maxLabelWidth++;
    }

    public final void paint(Graphics g) {
        // When the shared flag is set, widens the clip to twice the screen size in each direction
        // and clears the flag, so drawing is not limited by an earlier clip.
        if (SpriteSheet.clipDirty) {
            g.setClip(0, 0, BaseCanvas.screenWidth << 1,
                    BaseCanvas.screenHeight << 1);
            SpriteSheet.clipDirty = false;
        }
        g.setColor(3293555);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(1910790);
        g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        // Vertical divider between labels & gauges
        g.drawLine(bounds.x + maxLabelWidth, bounds.y, bounds.x
                + maxLabelWidth, bounds.y + bounds.height);
        // Horizontal dividers between stat rows
        g.drawLine(bounds.x, bounds.y + stats.lineHeight, bounds.x
                + bounds.width, bounds.y + stats.lineHeight);
        g.drawLine(bounds.x, bounds.y + 2 * stats.lineHeight, bounds.x
                + bounds.width, bounds.y + 2 * stats.lineHeight);
        g.drawLine(bounds.x, bounds.y + 3 * stats.lineHeight, bounds.x
                + bounds.width, bounds.y + 3 * stats.lineHeight);
        g.drawLine(bounds.x, bounds.y + 4 * stats.lineHeight, bounds.x
                + bounds.width, bounds.y + 4 * stats.lineHeight);

        // Draw stat labels in left column
        int labelY = bounds.y + BaseCanvas.scaleYCoord(2);
        SceneCanvas.titleFont.drawText(g, "\u5165\u7403",
                0, labelY, bounds);
        SceneCanvas.titleFont.drawText(g, "\u6446\u7403",
                0, labelY + stats.lineHeight, bounds);
        SceneCanvas.titleFont.drawText(g, "\u51fb\u7403",
                0, labelY + (stats.lineHeight << 1), bounds);
        SceneCanvas.titleFont.drawText(g, "\u7b49\u7ea7",
                0, labelY + stats.lineHeight * 3, bounds);
        SceneCanvas.titleFont.drawText(g, "\u52c7\u6c14",
                0, labelY + (stats.lineHeight << 2), bounds);

        // Repeats the clip reset before the gauges, in case the flag was set again while the
        // labels were drawn.
        if (SpriteSheet.clipDirty) {
            g.setClip(0, 0, BaseCanvas.screenWidth << 1,
                    BaseCanvas.screenHeight << 1);
            SpriteSheet.clipDirty = false;
        }
        // Each bar starts 4 scaled units below its row's top and is 8 shorter than the row, which
        // leaves 4 below it as well.
        int barH = stats.lineHeight - BaseCanvas.scaleYCoord(8);
        int startY = bounds.y + BaseCanvas.scaleYCoord(4);
        drawGauge(g, TournamentScreen.getAttack(), startY, barH);
        drawGauge(g, TournamentScreen.getDefense(), startY
                + stats.lineHeight, barH);
        drawGauge(g, TournamentScreen.getSpeed(), startY
                + (stats.lineHeight << 1), barH);
        drawGauge(g, TournamentScreen.getStamina(), startY
                + stats.lineHeight * 3, barH);
        drawGauge(g, TournamentScreen.getLuck(), startY
                + (stats.lineHeight << 2), barH);
    }

    private void drawGauge(Graphics g, int value, int y, int barH) {
        int xPad = BaseCanvas.scaleYCoord(4);
        // The gauge spans the panel width minus the label column and padding on both sides, and
        // integer division by 14 drops any leftover pixels. For example, 143 px gives 10 px
        // segments drawn 8 px wide with 2 px gaps, and 3 px unused.
        int gaugeWidth = bounds.width - maxLabelWidth - (xPad << 1);
        int segWidth = gaugeWidth / 14;
        int segGap = segWidth - 2;

        // Dark background segments
        g.setColor(0);
        // Each dark segment sits 1 px right of and below the colored segment drawn later, so a
        // dark edge shows along its right and bottom.
        for (int i = 0; i < 14; i++) {
            g.fillRect(bounds.x + maxLabelWidth + xPad + 1 + i * segWidth,
                    y + 1, segGap, barH);
        }

        // Lit segment count: value * 15 (16.16), truncated and clamped to 0..14
        int fractionCount = ((value ^ 15 << 16) & 0x8000000) != 0
                ? -((int)((long)(-value) * (long)(15 << 16) >> 16))
                : (int)((long)value * (long)(15 << 16) >> 16);
        // Truncates toward zero. For example, value 0.5 gives 7.5 and so 7 lit segments, while
        // value 1.0 gives 15, which the clamp reduces to 14.
        int idx = fractionCount < 0 ? -(-fractionCount >> 16) : fractionCount >> 16;
        idx = idx < 0 ? 0 : (idx > 14 ? 14 : idx);

        // Lit segments fade from yellow to red
        for (int i = 0; i < 14; i++) {
            // t runs from 0 at the first segment to 1.0 at the last (i / 13), so a segment's blend
            // position depends on its place, not on how many segments are lit.
            int t = (int)(((long)(i < 0 ? -(-i << 16) : i << 16) << 16) / 851968L);
            int c;
            if (i < idx) {
                c = Colors.blend(t, 16776960, 16727808);
            } else {
                c = 4144959;
            }
            g.setColor(c);
            g.fillRect(bounds.x + maxLabelWidth + xPad + i * segWidth, y, segGap, barH);
        }
    }
}
