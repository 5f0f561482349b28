/*
 * Draws a knockout bracket as columns of match cells, one column per round, and draws a winner
 * screen over it once the last round is finished. The constructor sizes cells from the title
 * image. layout resets scrolling only when shotIndex is 0 or the state is 5. On every frame, paint
 * slides the view left toward the current round's column, then bounces it vertically unless left
 * or right is held. Rounds, pairs, results and state are read from static fields of
 * TrickShotScreen, and names from PlayerSelectScene, on each paint.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

final class MapScreen extends unnamed.MenuItem {
    private unnamed.TextFont font;
    private unnamed.TextFont bigFont;
    private int topY;
    private int cellHeight;
    /**
     * Vertical pitch of first-column cells, four text rows; deeper columns multiply it by powers
     * of two.
     */
    private int cellStep;
    private int columnSpacing;
    private int tickLength;
    /**
     * Horizontal offset that moves toward -shotIndex * columnSpacing, so the current round's
     * column ends at x 0.
     */
    private int scrollX;
    /**
     * Offset added to topY for every cell; positive values move the bracket down.
     */
    private int scrollY;
    /**
     * Caller's clip, saved at the start of paint and restored before the winner screen so that
     * drawing is not confined to the bracket area.
     */
    private int[] savedClip;
    /**
     * Direction of the automatic bounce: true moves the content up toward -maxScrollY, false moves
     * it down toward cellStep.
     */
    private boolean reverse;
    /**
     * Counts down while positive, and auto-scroll runs only at 0. The value -1, set while left or
     * right is held, is never decremented, so auto-scroll stays off until layout puts it back to
     * 0.
     */
    private int pauseTimer;
    private final TrickShotScreen game;

    MapScreen(TrickShotScreen game) {
        this.game = game;
        this.font = unnamed.TextRenderer.font;
        this.bigFont = unnamed.TextRenderer.bigFont;

        // The bracket area starts below the header frame, one line of regular text and a scaled
        // 7-pixel gap; paint clips drawing to it.
        this.topY = com.dorbeno.j2me.game.TrickShotScreen.headerImage.getFrameHeight(0) + this.font.getHeight() + unnamed.Input.scale(7);

        // A cell is three text rows (top name, middle, bottom name), so each row is a third of the
        // title image less one pixel; a 60-pixel image gives cellHeight 19 and cellStep 76.
        this.cellHeight = (this.game.titleImage.getHeight(0) / 3) - 1;
        this.cellStep = this.cellHeight << 2;
        this.columnSpacing = unnamed.Input.scaleX(130);
        this.tickLength = unnamed.Input.scaleX(20);

        this.savedClip = new int[4];
        this.pauseTimer = 0;
    }

    public final void layout() {
        System.out.println(new StringBuffer().append("XXXXXXXXXXXX cOffsetY ").append(this.topY).toString());
        // In every other case a relayout keeps the current offsets, so any slide or bounce in
        // progress continues.
        if (com.dorbeno.j2me.game.TrickShotScreen.shotIndex == 0 || com.dorbeno.j2me.game.TrickShotScreen.state == 5) {
            // Places the current column at x 0 immediately, with no slide.
            this.scrollX = (-com.dorbeno.j2me.game.TrickShotScreen.shotIndex * this.columnSpacing);
            this.scrollY = 0;
            this.reverse = false;
            this.pauseTimer = 0;
        }
    }

    public final void paint(Graphics g) {
        // The bracket area ends one big-font line above the bottom of the screen.
        bounds.height = (short) (unnamed.Input.height - unnamed.TextRenderer.bigFont.getHeight());

        this.savedClip[0] = g.getClipX();
        this.savedClip[1] = g.getClipY();
        this.savedClip[2] = g.getClipWidth();
        this.savedClip[3] = g.getClipHeight();

        int cOffsetY2 = bounds.height;
        g.setClip(0, this.topY, unnamed.Input.width, cOffsetY2 - this.topY);

        // Number of rounds, which is the number of columns drawn.
        int matchLength = com.dorbeno.j2me.game.TrickShotScreen.sequenceLengths[com.dorbeno.j2me.game.TrickShotScreen.courseIndex][com.dorbeno.j2me.game.TrickShotScreen.rackIndex];
        boolean isFinished = com.dorbeno.j2me.game.TrickShotScreen.state == 5;

        // Starts one column left of the current round: that column is on screen during the slide,
        // and its row count sets the vertical limits.
        int start = (com.dorbeno.j2me.game.TrickShotScreen.shotIndex) - 1;
        int scrollToX = (-com.dorbeno.j2me.game.TrickShotScreen.shotIndex * this.columnSpacing);
        // The slide speeds up in later rounds; at shotIndex 2 it moves 3 pixels a frame.
        int scrollSpeed = (1 + com.dorbeno.j2me.game.TrickShotScreen.shotIndex);

        // scrollX only ever decreases toward the target; a value left of the target snaps to it,
        // so moving back a round jumps rather than slides.
        if (scrollX > scrollToX) {
            scrollX -= scrollSpeed;
        }
        if (scrollX < scrollToX) {
            scrollX = scrollToX;
        }

        // Vertical step per frame, one title frame height plus the slide speed.
        int halfLineHeightH = scrollSpeed + this.game.titleImage.getFrameHeight(0);

        if (isFinished) {
            // Once the round is finished, the first column drawn is the current one.
            start++;
        }
        if (start < 0) {
            start = 0;
        }

        // Overflow of the start column. For example, 8 matches × cellStep 40 = 320, minus a
        // 200-pixel area, gives 120; a negative value means everything fits.
        int maxScrollY = (com.dorbeno.j2me.game.TrickShotScreen.shotPairs[start].length * this.cellStep) - (bounds.height - this.topY);

        if (this.pauseTimer > 0) {
            this.pauseTimer--;
        }

        // Holding right moves the bracket up until the bottom limit. At the limit the bounce
        // direction toggles each frame instead of moving.
        if (com.dorbeno.j2me.game.TrickShotScreen.rightHeld) {
            if (scrollY > -maxScrollY) {
                scrollY -= halfLineHeightH;
            } else {
                reverse = !reverse;
            }
            pauseTimer = -1;
        } else if (com.dorbeno.j2me.game.TrickShotScreen.leftHeld) {
            if (scrollY < 0) {
                scrollY += halfLineHeightH;
            } else {
                reverse = !reverse;
            }
            pauseTimer = -1;
        } else if (pauseTimer == 0) {
            if (maxScrollY < 0) {
                // Content that fits is centred: a maxScrollY of -80 gives a scrollY of 40.
                scrollY = -(maxScrollY >> 1);
            } else {
                // The bounce waits until the horizontal slide has reached its target.
                if (scrollX == scrollToX) {
                    if (reverse) {
                        // The bounce overshoots each end by one cellStep before reversing.
                        if (scrollY > -maxScrollY - this.cellStep) {
                            scrollY -= halfLineHeightH;
                        } else {
                            reverse = !reverse;
                        }
                    } else {
                        if (scrollY < this.cellStep) {
                            scrollY += halfLineHeightH;
                        } else {
                            reverse = !reverse;
                        }
                    }
                }
            }
        }

        // These outlive the loop. Afterwards they hold the last pair drawn in a round up to
        // shotIndex, and the winner screen reads them.
        int ySpacing = 0;
        int index1 = 0;
        int index2 = 1;
        int score1 = 0;
        int score2 = 0;

        for (int round = start; round < matchLength; ++round) {
            int unused = 0;
            int matchCount = com.dorbeno.j2me.game.TrickShotScreen.shotPairs[round].length;
            // Columns are columnSpacing apart, shifted by the horizontal scroll.
            int xPos = scrollX + (this.columnSpacing * round);
            int lineH = 0;
            int yPos = this.topY + scrollY;

            // Each later column drops and spreads its cells so that each cell sits midway between
            // the pair that feeds it. With cellStep 40, depth 1 gives an offset of 20 and a pitch
            // of 80 (centres 20, 100 between 0/40 and 80/120), and depth 2 gives an offset of 60
            // and a pitch of 160.
            if (round > start) {
                int depth = round - start;
                lineH = (1 << depth >> 1) * this.cellStep - (this.cellStep >> 1);
                ySpacing = (1 << depth) * this.cellStep - this.cellStep;
            }

            yPos += lineH;
            for (int match = 0; match < matchCount; ++match) {
                int tx = xPos + this.columnSpacing - this.tickLength;
                // ty is the vertical centre of the cell's middle text row, where the connector
                // lines attach.
                int ty = yPos + (this.cellStep >> 1) - (this.cellHeight >> 1);

                // Cells wholly outside the clip are not drawn, but ty is still stored and yPos
                // still advanced below, so the joiners stay correct.
                if (!(xPos + this.columnSpacing - this.tickLength < 0 || xPos > unnamed.Input.width || yPos + this.cellStep < this.topY || (yPos - (ySpacing + this.cellStep)) > cOffsetY2)) {
                    // The last column has no connectors.
                    if (round < matchLength - 1) {
                        unnamed.ColorUtil.setColor(g, 0xD3CC28);

                        // The first half of the tick runs out from the cell's right side.
                        g.drawLine(tx, ty, tx + (this.tickLength >> 1), ty);

                        // every second match joins the previous one into the next round
                        if ((match % 2) == 1) {
                            // unused holds ty of the previous match in this round; it is set at
                            // the end of each iteration and reset to 0 per round. This line links
                            // the two half-ticks, and the next one runs from their midpoint, (ty +
                            // unused) >> 1, out to the next column.
                            g.drawLine(tx + (this.tickLength >> 1), unused, tx + (this.tickLength >> 1), ty);
                            g.drawLine(tx + (this.tickLength >> 1), ty + unused >> 1, tx + this.tickLength,
                                    ty + unused >> 1);
                        }
                    }

                    // In the finished last round the cell image is left out, and only the winner's
                    // name is drawn.
                    if (!(com.dorbeno.j2me.game.TrickShotScreen.shotIndex == matchLength - 1 && isFinished)) {
                        // Fallback when the frame is missing: a bordered box with "Vs" centred in
                        // it.
                        if (this.game.titleImage.frames[0] == null) {
                            g.setColor(0xF5F80C);
                            g.fillRect(xPos, yPos, this.game.titleImage.getWidth(0), this.game.titleImage.getHeight(0));

                            g.setColor(0x147135);
                            g.fillRect(xPos + 1, yPos + 1, this.game.titleImage.getWidth(0) - 2, this.game.titleImage.getHeight(0) - 2);

                            short textWidth = font.stringWidth("Vs");
                            int offX = this.game.titleImage.getWidth(0) - textWidth >> 1;
                            int offY = this.game.titleImage.getHeight(0) - this.font.getHeight() >> 1;

                            this.font.draw(g, "Vs", xPos + offX, yPos + offY, com.dorbeno.j2me.game.PoolGame.ballLayout);
                        } else {
                            this.game.titleImage.draw(g, 0, xPos, yPos);
                        }
                    }

                    // Names appear only in rounds already reached.
                    if (round <= com.dorbeno.j2me.game.TrickShotScreen.shotIndex) {
                        index1 = com.dorbeno.j2me.game.TrickShotScreen.shotPairs[round][match][0];
                        index2 = com.dorbeno.j2me.game.TrickShotScreen.shotPairs[round][match][1];

                        if (isFinished) {
                            score1 = com.dorbeno.j2me.game.TrickShotScreen.pairResults[match][0];
                            score2 = com.dorbeno.j2me.game.TrickShotScreen.pairResults[match][1];

                            // Scores are right-aligned just left of the connector, beside the top
                            // and bottom names. They are not drawn in the last column.
                            if (round != matchLength - 1) {
                                this.font.draw(g, new StringBuffer().append(":").append(score1).toString(),
                                        (xPos + this.columnSpacing) - this.font.stringWidth(new StringBuffer().append(":").append(score1).toString()) - this.tickLength - 2, yPos,
                                        com.dorbeno.j2me.game.PoolGame.ballLayout);

                                this.font.draw(g, new StringBuffer().append(":").append(score2).toString(),
                                        (xPos + this.columnSpacing) - this.font.stringWidth(new StringBuffer().append(":").append(score2).toString()) - this.tickLength - 2,
                                        yPos + this.cellHeight + this.cellHeight, com.dorbeno.j2me.game.PoolGame.ballLayout);
                            }
                        }

                        // The winner's name is centred on the middle row.
                        if (com.dorbeno.j2me.game.TrickShotScreen.shotIndex == matchLength - 1 && isFinished) {
                            this.font.draw(g,
                                    com.dorbeno.j2me.game.PlayerSelectScene.playerSurnames[index1],
                                    xPos + (this.game.titleImage.getWidth(0) >> 1) - (this.font.stringWidth(
                                            com.dorbeno.j2me.game.PlayerSelectScene.playerSurnames[index1]) >> 1),
                                    yPos + this.cellHeight,
                                    com.dorbeno.j2me.game.PoolGame.ballLayout);
                        } else {
                            // Otherwise the first player goes on the top row and the second on the
                            // bottom row, each centred on the cell width.
                            this.font.draw(g,
                                    com.dorbeno.j2me.game.PlayerSelectScene.playerSurnames[index1],
                                    xPos + (this.game.titleImage.getWidth(0) >> 1) - (this.font.stringWidth(
                                            com.dorbeno.j2me.game.PlayerSelectScene.playerSurnames[index1]) >> 1),
                                    yPos,
                                    com.dorbeno.j2me.game.PoolGame.ballLayout);

                            this.font.draw(g,
                                    com.dorbeno.j2me.game.PlayerSelectScene.playerSurnames[index2],
                                    xPos + (this.game.titleImage.getWidth(0) >> 1) - (this.font.stringWidth(
                                            com.dorbeno.j2me.game.PlayerSelectScene.playerSurnames[index2]) >> 1),
                                    yPos + this.cellHeight + this.cellHeight,
                                    com.dorbeno.j2me.game.PoolGame.ballLayout);
                        }
                    }
                }

                unused = ty;
                // Next cell in this column; the pitch is ySpacing + cellStep, which is cellStep ×
                // 2^depth.
                yPos += ySpacing + this.cellStep;
            }
        }

        g.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);

        // Winner screen, shown only when the last round is finished.
        if (com.dorbeno.j2me.game.TrickShotScreen.shotIndex == matchLength - 1 && isFinished) {
            // Without either tile frame, a solid fill replaces the tiled background.
            if (this.game.tileImage.frames[0] == null || this.game.vegTileImage.frames[0] == null) {
                g.setColor(0x5F2E);
                g.fillRect(0, 0, unnamed.Input.width, unnamed.Input.height);
            } else {
                boolean pattern = true;
                g.setClip(0, 0, unnamed.Input.width, unnamed.Input.height);
                // Rows run one tile past the bottom and columns two tiles past the right, so the
                // tiles still cover the screen when shifted left by levelCounter.
                for (int cy = 0; cy < unnamed.Input.height + this.game.tileImage.getHeight(0); cy += this.game.tileImage.getHeight(0)) {
                    for (int cx = 0; cx < unnamed.Input.width + (this.game.tileImage.getWidth(0) << 1); cx += this.game.tileImage.getWidth(0)) {
                        if (pattern) {
                            this.game.tileImage.draw(g, 0, cx - this.game.levelCounter, cy);
                        } else {
                            this.game.vegTileImage.draw(g, 0, cx - this.game.levelCounter, cy);
                        }
                        // The two tile images alternate on every tile drawn.
                        pattern = !pattern;
                    }
                }
                // Shifts the tiles left one pixel per frame. It wraps after two tile widths, an
                // even number of tiles, so the alternation lines up after the jump back.
                this.game.levelCounter++;
                if (this.game.levelCounter > this.game.tileImage.getWidth(0) << 1) {
                    this.game.levelCounter = 0;
                }
                // Advances every frame and wraps after passing three tile heights.
                this.game.spareCount++;
                if (this.game.spareCount > this.game.tileImage.getHeight(0) * 3) {
                    this.game.spareCount = 0;
                }

                // A filled black circle replaces the circle image when only the circle image is
                // missing; its diameter is the screen width less a scaled 60 pixels.
                if (this.game.blackCircleImage.frames[0] == null && this.game.wonImage.frames[0] != null) {
                    int circleSize = unnamed.Input.width - unnamed.Input.scaleX(60);

                    g.setColor(0);
                    g.fillArc(unnamed.Input.width - circleSize >> 1, unnamed.Input.height - circleSize >> 1, circleSize,
                            circleSize, 0, 360);
                }
            }

            if (this.game.blackCircleImage.frames[0] != null) {
                this.game.blackCircleImage.draw(g, 0,
                        unnamed.Input.width - this.game.blackCircleImage.getFrameWidth(0) >> 1,
                        unnamed.Input.height - this.game.blackCircleImage.getFrameHeight(0) >> 1);
            }

            short lineHeight = this.bigFont.getHeight();
            this.game.wonImage.draw(g, 0, unnamed.Input.width - this.game.wonImage.getFrameWidth(0) >> 1,
                    unnamed.Input.height - this.game.wonImage.getFrameHeight(0) >> 1);

            g.setColor(0xFFFFFF);

            // A white rectangle with a black one drawn one pixel inside it leaves a one-pixel
            // white outline around a black band at one eighth of the height. The bottom band
            // mirrors it.
            g.fillRect(0, (unnamed.Input.height >> 3) - 3, unnamed.Input.width, lineHeight + 6);

            g.setColor(0);

            g.fillRect(0, (unnamed.Input.height >> 3) - 2, unnamed.Input.width, lineHeight + 4);

            g.setColor(0xFFFFFF);

            g.fillRect(0, unnamed.Input.height - (unnamed.Input.height >> 3) - lineHeight - 3, unnamed.Input.width,
                    lineHeight + 6);

            g.setColor(0);

            g.fillRect(0, unnamed.Input.height - (unnamed.Input.height >> 3) - lineHeight - 2, unnamed.Input.width,
                    lineHeight + 4);

            System.out.println(com.dorbeno.j2me.game.PlayerSelectScene.playerSurnames[index1]);

            // Ties fall into this branch, which puts the second player's upper-cased surname with
            // text 309 on the bottom band.
            if (score1 <= score2) {
                this.bigFont.draw(g, new StringBuffer().append("").append(unnamed.TextTable.getText(264)).append("").toString(),
                        (unnamed.Input.width >> 1) - (this.bigFont.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(264)).append("").toString()) >> 1),
                        unnamed.Input.height >> 3, com.dorbeno.j2me.game.PoolGame.ballLayout);

                this.bigFont.draw(g, new StringBuffer().append(com.dorbeno.j2me.game.PlayerSelectScene.playerSurnames[index2].toUpperCase()).append(" ").append(unnamed.TextTable.getText(309)).append("").toString(),
                        (unnamed.Input.width >> 1) - (this.bigFont.stringWidth(new StringBuffer().append(com.dorbeno.j2me.game.PlayerSelectScene.playerSurnames[index2].toUpperCase()).append(" ").append(unnamed.TextTable.getText(309)).append("").toString()) >> 1),
                        unnamed.Input.height - (unnamed.Input.height >> 3) - lineHeight, com.dorbeno.j2me.game.PoolGame.ballLayout);
            } else {
                this.bigFont.draw(g, new StringBuffer().append("").append(unnamed.TextTable.getText(298)).append("").toString(),
                        (unnamed.Input.width >> 1) - (this.bigFont.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(298)).append("").toString()) >> 1),
                        unnamed.Input.height >> 3, com.dorbeno.j2me.game.PoolGame.ballLayout);

                this.bigFont.draw(g, new StringBuffer().append("").append(unnamed.TextTable.getText(271)).append("").toString(),
                        (unnamed.Input.width >> 1) - (this.bigFont.stringWidth(new StringBuffer().append("").append(unnamed.TextTable.getText(271)).append("").toString()) >> 1),
                        unnamed.Input.height - (unnamed.Input.height >> 3) - lineHeight, com.dorbeno.j2me.game.PoolGame.ballLayout);
            }
        } else if (com.dorbeno.j2me.game.TrickShotScreen.shotIndex == matchLength - 1 ||
                com.dorbeno.j2me.game.TrickShotScreen.shotIndex == matchLength - 2 ||
                com.dorbeno.j2me.game.TrickShotScreen.shotIndex == matchLength - 3 && isFinished) {
        } else {
            // Reached only when shotIndex is neither of the last two rounds, and is not the
            // third-last while finished, since && binds tighter than ||. Icon frame 3 is centred
            // 14 pixels above the bottom.
            SettingsHolder.icon.draw(g, 3, (unnamed.Input.width - SettingsHolder.icon.getWidth(3)) / 2,
                    unnamed.Input.height - 14);
        }
    }
}
