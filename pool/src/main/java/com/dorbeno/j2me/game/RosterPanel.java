/*
 * Draws a four-row stat panel for the rating chosen on QuickMatchScreen, with a label column on
 * the left and a segmented bar to its right for each of four stats. layout must run before paint,
 * because it sets the panel height and markerX, and paint and drawBar both use markerX. Each row
 * is one QuickMatchScreen margin tall. Each bar is filled from a raw stat scaled to a 16.16
 * fraction of 100.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.graphics.ClipState;
import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.graphics.GraphicsUtil;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.lib.text.item.Drawable;

final class RosterPanel extends Drawable {
    private final QuickMatchScreen sheet;
    /**
     * Width of the label column plus one pixel, relative to bounds.x; it is set only by layout and
     * marks the divider between labels and bars.
     */
    private int     markerX;

    RosterPanel(QuickMatchScreen sheet) {
        this.sheet = sheet;
    }

    public final void layout() {
        // Four rows, each one margin tall.
        bounds.height = (short)(QuickMatchScreen.getMargin(sheet)*4);
        markerX = 0;
        markerX = MathUtil.max(markerX, SceneCanvas.bodyFont.measureWidth("POTTING"));
        markerX = MathUtil.max(markerX, SceneCanvas.bodyFont.measureWidth("POSITION"));
        markerX = MathUtil.max(markerX, SceneCanvas.bodyFont.measureWidth("AGGRESSION"));
        markerX = MathUtil.max(markerX, SceneCanvas.bodyFont.measureWidth("NERVE"));
        // One pixel past the widest of the four labels, so the divider line does not touch the
        // text.
        markerX += 1;
    }

    public final void paint(Graphics g) {
        // Resets the clip to twice the screen size, so an earlier clip cannot cut off the panel.
        if (ClipState.clipDirty) {
            g.setClip(0, 0, GameCanvas.screenWidth << 1, GameCanvas.screenHeight << 1);
            ClipState.clipDirty = false;
        }
        g.setColor(0x00030A00);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(0x001D2806);
        g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        // Vertical divider at markerX, followed by separators at one, two and three margins down.
        g.drawLine(bounds.x + markerX, bounds.y, bounds.x + markerX, bounds.y + bounds.height);
        g.drawLine(bounds.x, bounds.y + QuickMatchScreen.getMargin(sheet), bounds.x + bounds.width, bounds.y + QuickMatchScreen.getMargin(sheet));
        g.drawLine(bounds.x, bounds.y + 2*QuickMatchScreen.getMargin(sheet), bounds.x + bounds.width, bounds.y + 2*QuickMatchScreen.getMargin(sheet));
        g.drawLine(bounds.x, bounds.y + 3*QuickMatchScreen.getMargin(sheet), bounds.x + bounds.width, bounds.y + 3*QuickMatchScreen.getMargin(sheet));
        // Each label sits mapY(2) below the top of its row.
        int labelY = bounds.y + GameCanvas.mapY(2);
        SceneCanvas.bodyFont.drawText(g, "POTTING", 0, labelY, bounds);
        SceneCanvas.bodyFont.drawText(g, "POSITION", 0, labelY + QuickMatchScreen.getMargin(sheet), bounds);
        SceneCanvas.bodyFont.drawText(g, "AGGRESSION", 0, labelY + (QuickMatchScreen.getMargin(sheet) << 1), bounds);
        SceneCanvas.bodyFont.drawText(g, "NERVE", 0, labelY + QuickMatchScreen.getMargin(sheet)*3, bounds);
        // Second reset, so the bars are drawn with the full clip whenever the flag is set at this
        // point.
        if (ClipState.clipDirty) {
            g.setClip(0, 0, GameCanvas.screenWidth << 1, GameCanvas.screenHeight << 1);
            ClipState.clipDirty = false;
        }

        // Bars start mapY(4) below the row top and are mapY(8) shorter than the row, which leaves
        // mapY(4) above and below each bar.
        int barHeight = QuickMatchScreen.getMargin(sheet) - GameCanvas.mapY(8);
        int barY      = bounds.y + GameCanvas.mapY(4);
        int r = QuickMatchScreen.getSelectedRating();
        // Converts a stat to a 16.16 fraction of 100: a stat of 50 gives (50<<16)/100 = 32768,
        // which is 0.5. A negative stat is negated before the shift and again after it, so the
        // sign is kept.
        drawBar(g, ((QuickMatchScreen.getRawStat(r, 0) < 0 ? -(-QuickMatchScreen.getRawStat(r, 0) << 16) : QuickMatchScreen.getRawStat(r, 0) << 16)/100), barY, barHeight);    // POTTING
        drawBar(g, ((QuickMatchScreen.getRawStat(r, 1) < 0 ? -(-QuickMatchScreen.getRawStat(r, 1) << 16) : QuickMatchScreen.getRawStat(r, 1) << 16)/100), barY + QuickMatchScreen.getMargin(sheet),barHeight);    // POSITION
        drawBar(g, ((QuickMatchScreen.getRawStat(r, 2) < 0 ? -(-QuickMatchScreen.getRawStat(r, 2) << 16) : QuickMatchScreen.getRawStat(r, 2) << 16)/100), barY + (QuickMatchScreen.getMargin(sheet) << 1),barHeight);    // AGGRESSION
        // The NERVE row reads stat index 4.
        drawBar(g, ((QuickMatchScreen.getRawStat(r, 4) < 0 ? -(-QuickMatchScreen.getRawStat(r, 4) << 16) : QuickMatchScreen.getRawStat(r, 4) << 16)/100), barY + QuickMatchScreen.getMargin(sheet)*3, barHeight); // NERVE
    }

    // Draws a segmented bar; valueFixed is a 16.16 fraction of a full bar.
    private void drawBar(Graphics g, int valueFixed, int y, int height) {
        int barPadding = GameCanvas.mapY(4);
        // The bar area is what remains to the right of the divider after padding on both sides.
        int barWidth   = bounds.width - markerX - (barPadding << 1);
        int segCount   = 14;
        // Integer division, so pixels left over after 14 equal slots stay empty at the right end.
        // Each segment is drawn segGap pixels narrower than its slot, which leaves a gap between
        // segments.
        int segW       = barWidth / segCount;
        int segH       = height;
        int segGap     = 2;

        g.setColor(0x00000000);
        // The first pass draws a black copy of each segment one pixel right and one pixel down,
        // which shows as a shadow under the colored pass.
        for (int i = 0; i < segCount; i++) {
            int segX = markerX + barPadding + 1 + (i * segW);
            g.fillRect(segX, y + 1, segW - segGap, segH);
        }

        // 0xF0000 is 15.0 in 16.16 form, so this scales the fraction up to segment units.
        valueFixed = MathUtil.mul(valueFixed, 0xF0000);
        // The integer part, clamped to 0..14, is the number of lit segments, so a fraction of 1.0
        // or more lights all 14.
        int filled = MathUtil.clamp((valueFixed < 0 ? -(-valueFixed >> 16) : valueFixed >> 16), 0, segCount);
        for (int i = 0; i < segCount; i++) {
            int segX = markerX + barPadding + (i * segW);
            int gradient;
            // Gradient position i/13 in 16.16: 0 for the first segment and 0x10000 (1.0) for the
            // fourteenth, so the lit segments blend across the whole range between the two colors.
            gradient = MathUtil.div(i < 0 ? -(-i << 16) : i << 16, 0xD0000);
            int color;
            if (i < filled) {
                color = GraphicsUtil.blendColor(gradient, 0x00014C61, 0x00EB3A32);
            } else {
                // Unlit segments get one flat dark color.
                color = 0x00252C22;
            }
            g.setColor(color);
            g.fillRect(segX, y, segW - segGap, segH);
        }
    }
}
