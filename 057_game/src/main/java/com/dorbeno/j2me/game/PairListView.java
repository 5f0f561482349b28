/*
 * Lists player pairings as two name columns, with the title text between them on every row, and
 * scrolls the list up and down when it is taller than the view. layout builds the items from
 * TrickShotScreen.pairings at offsets relative to the top and must run before paint, which reads
 * its arrays. paint shifts each item by the scroll only while drawing it. The scroll position is
 * in 16.16 fixed point.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

final class PairListView extends unnamed.MenuItem {
    private unnamed.ListItem[] leftItems;
    private unnamed.ListItem[] rightItems;
    private unnamed.TextItem title;
    private int totalHeight = 0;
    private int gap = unnamed.Input.scale(6);
    private int padding = unnamed.Input.scale(16);
    /**
     * Scroll offset in 16.16 fixed point; the rows move up by scrollPos >> 16 pixels.
     */
    private int scrollPos = 0;
    private boolean scrollingDown = true;

    PairListView(TrickShotScreen screen) {}

    public final void layout() {
        int offset = this.padding;

        this.leftItems = new unnamed.ListItem[com.dorbeno.j2me.game.TrickShotScreen.pairings.length];
        this.rightItems = new unnamed.ListItem[com.dorbeno.j2me.game.TrickShotScreen.pairings.length];

        this.title = new unnamed.TextItem(unnamed.TextRenderer.bigFont, new StringBuffer().append("").append(unnamed.TextTable.getText(311)).append("").toString());
        // The title is centred; paint reuses it as the separator on every row.
        this.title.bounds.x = (short) ((bounds.width - this.title.bounds.width) / 2);

        for (int i = 0; i < com.dorbeno.j2me.game.TrickShotScreen.pairings.length; ++i) {
            int[] result = com.dorbeno.j2me.game.TrickShotScreen.pairings[i];
            this.leftItems[i] = new unnamed.ListItem(3, unnamed.TextRenderer.smallFont, com.dorbeno.j2me.game.PlayerSelectScene.playerNames[result[0]]);
            // Each side is given half the width less half the title. The width left after layout
            // right-aligns the name so that it ends at the title's left edge.
            this.leftItems[i].bounds.width = (short) (bounds.width / 2 - this.title.bounds.width / 2);
            this.leftItems[i].layout();
            this.leftItems[i].bounds.x = (short) (bounds.width / 2 - this.leftItems[i].bounds.width - this.title.bounds.width / 2);

            this.rightItems[i] = new unnamed.ListItem(3, unnamed.TextRenderer.smallFont, com.dorbeno.j2me.game.PlayerSelectScene.playerNames[result[1]]);
            this.rightItems[i].bounds.width = (short) (bounds.width / 2 - this.title.bounds.width / 2);
            this.rightItems[i].layout();
            // The right name starts at the title's right edge.
            this.rightItems[i].bounds.x = (short) (bounds.width / 2 + this.title.bounds.width / 2);

            // Row height is the taller name plus the gap. Both items get it and are laid out
            // again, so a pair shares one height.
            int height = this.leftItems[i].bounds.height > this.rightItems[i].bounds.height ? this.leftItems[i].bounds.height : this.rightItems[i].bounds.height;
            height += this.gap;

            this.leftItems[i].bounds.y = this.rightItems[i].bounds.y = (short) offset;

            this.leftItems[i].bounds.height = this.rightItems[i].bounds.height = (short) height;
            this.leftItems[i].layout();
            this.rightItems[i].layout();

            offset += height;
        }

        // The view is cut to two thirds of its current height.
        bounds.height = (short) ((bounds.height << 1) / 3);

        // Padding counts above the first row and below the last row.
        this.totalHeight = offset + this.padding;
    }

    public final void paint(Graphics g) {
        unnamed.Input.clip(bounds);

        // Scrolls only when the content exceeds the view by more than the padding; otherwise the
        // content is centred.
        if (this.totalHeight > bounds.height + this.padding) {
            if (this.scrollingDown) {
                // Step is deltaTime × 0x100000 as a 16.16 product, which is 16 × deltaTime; a
                // deltaTime of 50 gives 800, about 0.012 pixel.
                int value = ((Application.deltaTime ^ 0x100000) & 0x8000000) != 0
                        ? -(int) (-Application.deltaTime * 1048576L >> 16)
                        : (int) (Application.deltaTime * 1048576L >> 16);
                this.scrollPos += value;

                // The limit is the overflow in pixels, shifted into 16.16. Reaching it clamps the
                // position and turns back.
                if (this.scrollPos > (this.totalHeight - bounds.height < 0 ? -(-(this.totalHeight - bounds.height)
                        << 16) : (this.totalHeight - bounds.height) << 16)) {
                    this.scrollPos = (this.totalHeight - bounds.height < 0 ? -(-(this.totalHeight - bounds.height)
                            << 16) : (this.totalHeight - bounds.height) << 16);
                    this.scrollingDown = false;
                }
            } else {
                int value = ((Application.deltaTime ^ 0x100000) & 0x8000000) != 0
                        ? -(int) (-Application.deltaTime * 1048576L >> 16)
                        : (int) (Application.deltaTime * 1048576L >> 16);

                this.scrollPos -= value;

                // At the top it clamps to 0 and starts down again.
                if (this.scrollPos < 0) {
                    this.scrollPos = 0;
                    this.scrollingDown = true;
                }
            }
        } else {
            // Centres short content: a view of 200 and content of 150 give scrollPos -(25 << 16),
            // so rows are drawn 25 pixels lower.
            this.scrollPos = -(bounds.height - this.totalHeight < 0 ? -(-(bounds.height - this.totalHeight)
                    << 16) : (bounds.height - this.totalHeight) << 16) / 2;
        }

        int offsetY = bounds.y - (this.scrollPos < 0 ? -(-this.scrollPos >> 16) : this.scrollPos >> 16);

        for (int i = 0; i < com.dorbeno.j2me.game.TrickShotScreen.pairings.length; ++i) {
            // The shift is applied only for this draw and undone below.
            this.leftItems[i].bounds.y += offsetY;
            this.rightItems[i].bounds.y += offsetY;
            this.leftItems[i].paint(g);

            int offset = this.leftItems[i].bounds.height > this.rightItems[i].bounds.height ? this.leftItems[i].bounds.height : this.rightItems[i].bounds.height;

            // Centres the title vertically in the row.
            offset = (offset - this.title.bounds.height) / 2;
            this.title.bounds.y += this.rightItems[i].bounds.y + offset;
            this.title.paint(g);
            this.title.bounds.y -= this.rightItems[i].bounds.y + offset;

            this.rightItems[i].paint(g);

            // Restoring the positions keeps them relative, so offsetY does not accumulate from
            // frame to frame.
            this.rightItems[i].bounds.y -= offsetY;
            this.leftItems[i].bounds.y -= offsetY;
        }

        // Pairs with Input.clip at the start of paint.
        unnamed.Input.endFrame();
    }
}
