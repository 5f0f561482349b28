/*
 * Draws a four-row table for the selected player: a label on the left of a vertical divider and a
 * 14-notch bar on the right, filled in proportion to a percentage stat. layout sizes the panel to
 * four row spacings and puts the divider one pixel past the widest label. paint draws the grid,
 * labels and bars, and drawBar turns a 16.16 fraction into a run of gradient-coloured notches.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

final class StatsPanel extends unnamed.MenuItem {
    /**
     * Divider position from the panel's left edge, which is also where the bar area begins.
     */
    private int markerX;
    private final PlayerSelectScene source;

    StatsPanel(PlayerSelectScene source) {
        this.source = source;
    }

    public final void layout() {
        unnamed.TextFont font = unnamed.TextRenderer.font;

        // Four rows, each getSpacing pixels tall.
        bounds.height = (short) (PlayerSelectScene.getSpacing(this.source) << 2);

        markerX = 0;
        // Takes the widest of texts 116, 117, 118 and 120, the same four labels paint draws; a
        // change to the labels must be made in both places.
        markerX = markerX > font.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(116)).append("").toString()) ? markerX : (int) font.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(116)).append("").toString());
        markerX = markerX > font.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(117)).append("").toString()) ? markerX : (int) font.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(117)).append("").toString());
        markerX = markerX > font.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(118)).append("").toString()) ? markerX : (int) font.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(118)).append("").toString());
        markerX = markerX > font.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(120)).append("").toString()) ? markerX : (int) font.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(120)).append("").toString());

        // One pixel past the widest label, so no label touches the divider.
        markerX++;
    }

    public final void paint(Graphics g) {
        // When the flag is set, the clip is widened to twice the screen size and the flag is
        // cleared.
        if (unnamed.Sprite.clipDirty) {
            g.setClip(0, 0, unnamed.Input.width << 1, unnamed.Input.height << 1);
            unnamed.Sprite.clipDirty = false;
        }

        g.setColor(0x030A00);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        g.setColor(0x1D2806);
        g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);

        g.drawLine(bounds.x + markerX, bounds.y, bounds.x + markerX, bounds.y + bounds.height);

        // Dividers between the rows at one, two and three spacings.
        g.drawLine(bounds.x, bounds.y + PlayerSelectScene.getSpacing(this.source), bounds.x + bounds.width,
                bounds.y + PlayerSelectScene.getSpacing(this.source));

        g.drawLine(bounds.x, bounds.y + (PlayerSelectScene.getSpacing(this.source) << 1), bounds.x + bounds.width,
                bounds.y + (PlayerSelectScene.getSpacing(this.source) << 1));

        g.drawLine(bounds.x, bounds.y + PlayerSelectScene.getSpacing(this.source) * 3, bounds.x + bounds.width,
                bounds.y + PlayerSelectScene.getSpacing(this.source) * 3);

        int y = bounds.y + unnamed.Input.scale(2);
        unnamed.TextRenderer.font.draw(g, new StringBuffer().append("").append(unnamed.TextTable.getText(116)).append("").toString(), 0, y, bounds);
        unnamed.TextRenderer.font.draw(g, new StringBuffer().append("").append(unnamed.TextTable.getText(117)).append("").toString(), 0, y + PlayerSelectScene.getSpacing(this.source),
                bounds);
        unnamed.TextRenderer.font.draw(g, new StringBuffer().append("").append(unnamed.TextTable.getText(118)).append("").toString(), 0, y + (PlayerSelectScene.getSpacing(this.source) << 1),
                bounds);
        unnamed.TextRenderer.font.draw(g, new StringBuffer().append("").append(unnamed.TextTable.getText(120)).append("").toString(), 0, y + PlayerSelectScene.getSpacing(this.source) * 3,
                bounds);

        // Checked again so that the bars are drawn under the wide clip whenever the flag is set
        // after the labels.
        if (unnamed.Sprite.clipDirty) {
            g.setClip(0, 0, unnamed.Input.width << 1, unnamed.Input.height << 1);
            unnamed.Sprite.clipDirty = false;
        }

        // The bar height is the row spacing less a scaled 8 pixels, drawn a scaled 4 pixels below
        // the row top.
        int w = PlayerSelectScene.getSpacing(this.source) - unnamed.Input.scale(8);
        y = bounds.y + unnamed.Input.scale(4);

        int id = PlayerSelectScene.getSelectedId();

        // stat percentage converted to 16.16 fixed point fraction
        int statValue = PlayerSelectScene.getStat(id, 0) << 16;
        // For a stat of 60: 60 << 16 = 3932160, divided by 100 gives 39321, just under 0.6.
        statValue /= 100;
        this.drawBar(g, statValue, y, w);

        statValue = PlayerSelectScene.getStat(id, 1) << 16;
        statValue /= 100;
        this.drawBar(g, statValue, y + PlayerSelectScene.getSpacing(this.source), w);

        statValue = PlayerSelectScene.getStat(id, 2) << 16;
        statValue /= 100;
        this.drawBar(g, statValue, y + (PlayerSelectScene.getSpacing(this.source) << 1), w);

        statValue = PlayerSelectScene.getStat(id, 3) << 16;
        statValue /= 100;
        this.drawBar(g, statValue, y + PlayerSelectScene.getSpacing(this.source) * 3, w);
    }

    /**
     * Draws a shadowed row of 14 notches at y with height h, filling as many as value × 15 allows.
     */
    private void drawBar(Graphics g, int value, int y, int h) {
        int border = unnamed.Input.scale(4);
        // Bar area between the divider and the right edge, inset by a scaled border on each side.
        int width = bounds.width - markerX - (border << 1);

        // Notch pitch; a width of 140 gives a pitch of 10 and 8-pixel notches with 2-pixel gaps.
        // Leftover pixels stay empty on the right.
        int notchSize = width / 0xe;
        int notchWidth = notchSize - 2;

        g.setColor(0);
        // Black copies, drawn one pixel right and down, form a shadow under the notches.
        for (int i = 0; i < 0xe; ++i) {
            g.fillRect(bounds.x + markerX + border + 1 + i * notchSize, y + 1, notchWidth, h);
        }

        // fixed point multiply by 15, then back to an integer notch count
        int scaled = ((value ^ 0xf0000) & 0x8000000) != 0 ? -(int) (-value * 983040L >> 16)
                : (int) (value * 983040L >> 16);
        // 39321 × 15 >> 16 gives 8 notches for a stat of 60, because truncation drops 8.99. Stats
        // of 94 or more reach 14, and 100 gives 15, which the clamp brings back to 14.
        int filled = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;

        filled = filled < 0 ? 0 : (filled > 0xe ? 0xe : filled);

        for (int i = 0; i < 0xe; ++i) {
            // fixed point i / 13
            int value2 = (int) (((long) (i << 16) << 16) / 851968L);

            if (i < filled) {
                value2 = unnamed.ColorUtil.interpolate(value2, 0x14C61, 0xEB3A32);
            } else {
                // Unfilled notches keep one fixed dark colour.
                value2 = 0x252C22;
            }

            g.setColor(value2);
            g.fillRect(bounds.x + markerX + border + (i * notchSize), y, notchWidth, h);
        }
    }
}
