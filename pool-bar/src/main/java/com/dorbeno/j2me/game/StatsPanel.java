/*
 * Modal overlay container that draws a titled box of player figures and closes on one key bit.
 * layout centers a box twelve title-font rows tall, with a 10 px margin on each side. paint draws
 * the framed box and a centered title, then two header rows giving the difficulty index and name.
 * After a blank row come six rows of values from GameScreen.getStat(2, i) with their names.
 * handleKeyInput sends key bit 0x10 on to LevelScreen.closeMenu and consumes it.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

import unnamed.BaseCanvas;
import unnamed.Component;
import unnamed.Container;
import unnamed.SceneCanvas;
import unnamed.SpriteSheet;

/**
 * Modal statistics overlay: two header rows followed
 * by six stat rows.
 */
final class StatsPanel extends Container {
    private final LevelScreen screen;

    StatsPanel(LevelScreen screen) {
        this.screen = screen;
    }

    public final void layout() {
        short rowHeight = SceneCanvas.titleFont.getLineHeight();
        bounds.x = 10;
        // For example, a screen height of 320 and a row height of 16 give a 192 px box starting at
        // y 64.
        bounds.y = (short)((BaseCanvas.screenHeight - rowHeight * 12) / 2);
        bounds.width = (short)(BaseCanvas.screenWidth - 20);
        bounds.height = (short)(rowHeight * 12);
    }

    public final void onLeave() {}

    public final void onUpdate() {}

    public final void paint(Graphics g) {
        short rowHeight = SceneCanvas.titleFont.getLineHeight();
        Graphics gc = g;
        Component self = this;
        boolean needsClip = SpriteSheet.clipDirty;
        if (needsClip) {
            gc.setClip(0, 0, BaseCanvas.screenWidth << 1,
                    BaseCanvas.screenHeight << 1);
            SpriteSheet.clipDirty = false;
        }
        gc.setColor(3293555);
        gc.drawRect(self.bounds.x, self.bounds.y,
                self.bounds.width, self.bounds.height);
        gc.fillRect(self.bounds.x, self.bounds.y,
                self.bounds.width, self.bounds.height);
        // The outline and fill above share one color, so the border that shows is this outline one
        // pixel outside the box.
        gc.setColor(16777215);
        gc.drawRect(self.bounds.x - 1, self.bounds.y - 1,
                self.bounds.width + 2, self.bounds.height + 2);
        LevelScreen.drawCentered(g, GameScreen.font, "玩家统计",
                BaseCanvas.screenWidth >> 1, this.bounds.y + 2);
        int colLeft = this.bounds.x + 4;
        int colRight = this.bounds.x + this.bounds.width / 2;
        // Rows start below the title's line height plus a 4 px gap, and values sit at the box's
        // horizontal middle.
        int rowStartY = this.bounds.y + GameScreen.font.getLineHeight() + 4;
        for (int i = 0; i < 2; i++) {
            SceneCanvas.measureFont.drawText(g, LevelScreen.rowLabel(i), colLeft,
                    rowStartY + rowHeight * i, this.bounds);
            String val;
            switch (i) {
                case 0:
                    val = new StringBuffer().append("").append(
                            Difficulty.getIndex()).toString();
                    break;
                default:
                    val = LevelScreen
                            .getDifficultyName(Difficulty.level);
                    break;
            }
            SceneCanvas.measureFont.drawText(g, val, colRight, rowStartY
                    + rowHeight * i, this.bounds);
        }

        // Leaves one empty row after the two header rows.
        int statTop = rowStartY + rowHeight * 3;
        // Values align at four fifths of the width; for example, a width of 220 gives x + 176.
        int statRight = this.bounds.x + (this.bounds.width / 5 << 2);
        for (int i = 0; i < 6; i++) {
            int rawVal = GameScreen.getStat(2, i);
            int val = rawVal;
            boolean isPercent = false;

            // Rows 1 and 3 are shown as a percentage of rows 0 and 2
            if (i == 3 || i == 1) {
                int total = GameScreen.getStat(2, i == 3 ? 2 : 0);
                if (total > 0) {
                    // Integer percentage: for example, 7 of 20 shows 35%. A zero total shows 0%
                    // instead of dividing by zero.
                    val = rawVal * 100 / total;
                } else {
                    val = 0;
                }
                isPercent = true;
            }

            SceneCanvas.measureFont.drawText(g, GameScreen.getStatName(i), colLeft, statTop
                    + rowHeight * i, this.bounds);
            StringBuffer sb = new StringBuffer().append("").append(val);
            String s = isPercent ? "%" : "";
            SceneCanvas.measureFont.drawText(g, sb.append(s).toString(),
                    statRight, statTop + rowHeight * i, this.bounds);
        }
    }

    public final boolean handleKeyInput(int keys, int pageIndex) {
        // Only key bit 0x10 closes the panel; returning true consumes the key, and any other key
        // returns false.
        if ((keys & 0x10) != 0) {
            this.screen.closeMenu();
            return true;
        }
        return false;
    }
}
