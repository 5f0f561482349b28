/*
 * Draws a horizontally scrolling knockout bracket from TrickShotScreen's static tables
 * (shotCounts, shotHistory, pairResults). When the current column is the last one in state 5, it
 * instead draws a full-screen result display. reset() rewinds the scroll state at the first shot
 * or in state 5. Each drawLevelMap() call then advances scrolling by one step, so it is meant to
 * be called repeatedly. Each call draws the visible bracket cells inside a clipped band and
 * restores the caller's clip. Player ids and scores read while drawing the bracket carry over into
 * the result banner text.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.render.Rasterizer;
import com.dorbeno.j2me.lib.core.ScreenMetrics;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.resources.Fonts;
import com.dorbeno.j2me.lib.ui.screen.Screen;

import javax.microedition.lcdui.Graphics;

final class LevelSelectScreen extends Screen {

    /**
     * Vertical pitch of one match: four cell heights, about one cell taller than a box of three
     * slots.
     */
    private int rowHeight;
    private int columnWidth; // measured in pixels
    /**
     * Horizontal bracket offset, moved toward -shotIndex * columnWidth so that the current column
     * ends up at the left edge.
     */
    private int scrollX;
    /**
     * Vertical bracket offset. At 0 the first row starts at offsetY, and negative values move the
     * rows up.
     */
    private int scrollY;
    /**
     * Reused x, y, width, height buffer, so no array is allocated per draw.
     */
    private int[] savedClip;
    private BitmapFont font;
    private BitmapFont textFont;
    private BitmapFont defaultFont;
    /**
     * Direction of the automatic vertical bounce: true moves rows up, false moves them down.
     */
    private boolean scrollReverse;
    private int cellHeight;
    /**
     * -1 is idle. It counts down only while positive, and the automatic scroll branch runs only
     * when it is exactly 0.
     */
    private int pauseTimer;
    /**
     * Top of the bracket band: below the logo, one label-font line and a scaled 7 px gap.
     */
    private int offsetY;
    private int padding;
    private final TrickShotScreen game;

    LevelSelectScreen(TrickShotScreen game) {
        this.game = game;
        font = Fonts.labelFont;
        defaultFont = Fonts.titleFont;
        this.textFont = defaultFont;
        this.offsetY = TrickShotScreen.logoImage.getImageHeight(0) + font.getHeight() + ScreenMetrics.scaleY(7);
        // A box frame holds three text slots (top name, middle, bottom name), so a cell is a third
        // of its height, less one pixel.
        this.cellHeight = ((this.game.boxImage.getFrameHeight(0) / 3) - 1);
        this.rowHeight = (cellHeight << 2);
        this.columnWidth = ScreenMetrics.scaleX(130);
        this.padding = ScreenMetrics.scaleX(20);
        this.savedClip = new int[4];
        this.pauseTimer = -1;
    }

    public final void reset() {
        // textFont gets its own recolored copy of the title font only when the label and title
        // fonts differ; otherwise it stays the shared title font.
        if (defaultFont != font) {
            textFont = new BitmapFont(Fonts.titleFont);
            textFont.color = -1;
        }

        System.out.println("XXXXXXXXXXXX cOffsetY " + offsetY);

        // The scroll position is rewound only at the first shot or in state 5, so other calls keep
        // the current position. For example, shotIndex 2 snaps scrollX to -2 * columnWidth.
        if (TrickShotScreen.shotIndex == 0 || TrickShotScreen.state == 5) {
            scrollX = -TrickShotScreen.shotIndex * columnWidth;
            scrollY = 0;
            scrollReverse = false;
            pauseTimer = -1;
        }
    }

    public final void drawLevelMap(Graphics g) {
        // The clip stops one title-font line above the screen bottom, leaving room for the footer
        // drawn after the bracket.
        clipArea.bottomY = (short) (ScreenMetrics.height - Fonts.titleFont.getHeight());

        // remember the caller's clip so it can be restored after drawing the bracket
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
        // Bracket cells are clipped to the band between offsetY and clipArea.bottomY.
        g.setClip(0, this.offsetY, ScreenMetrics.width, clipArea.bottomY - this.offsetY);
        int gamesInThisRound = TrickShotScreen.shotCounts[TrickShotScreen.category][TrickShotScreen.round];
        boolean onFinalRound = TrickShotScreen.state == 5;
        int matchCount = TrickShotScreen.shotIndex - 1;
        int targetX = -TrickShotScreen.shotIndex * columnWidth;
        int scrollSpeed = TrickShotScreen.shotIndex + 1;

        // scrollX slides left by shotIndex + 1 pixels per call and is clamped at targetX. For
        // example, shotIndex 2 and columnWidth 130 give targetX -260 at 3 px per call, and -261
        // would snap back to -260.
        if (scrollX > targetX) {
            scrollX -= scrollSpeed;
        }
        if (scrollX < targetX) {
            scrollX = targetX;
        }

        // In state 5 the first drawn column is the current one, otherwise the one before it. The
        // index is clamped to 0, so shotIndex 0 outside state 5 still starts at column 0.
        final int bracketIndex = (onFinalRound) ? matchCount + 1 : matchCount;
        final int firstVisibleRound = (bracketIndex >= 0) ? bracketIndex : 0;
        // How far the first column's rows overflow the band; negative when they all fit. For
        // example, 8 rows of 40 px in a 200 px band give 120.
        final int maxScrollY = TrickShotScreen.shotHistory[firstVisibleRound].length * rowHeight - (clipArea.bottomY - offsetY);

        if (pauseTimer > 0) {
            pauseTimer--;
        }

        // Held keys scroll by hand, limited to the range -maxScrollY to 0. Pressing against a
        // limit flips the bounce direction, and the pause timer returns to idle.
        if (TrickShotScreen.downHeld) {
            if (scrollY > -maxScrollY) {
                scrollY -= scrollSpeed;
            } else {
                scrollReverse = !scrollReverse;
            }
            pauseTimer = -1;
        } else if (TrickShotScreen.upHeld) {
            if (scrollY < 0) {
                scrollY += scrollSpeed;
            } else {
                scrollReverse = !scrollReverse;
            }
            pauseTimer = -1;
        } else if (pauseTimer == 0) {
            // When the rows fit, they are centred instead: maxScrollY -40 gives scrollY 20.
            if (maxScrollY < 0) {
                scrollY = -(maxScrollY >> 1);
            } else if (scrollX == targetX) {
                if (scrollReverse) {
                    if (scrollY > -maxScrollY - rowHeight) {
                        scrollY -= scrollSpeed;
                    } else {
                        scrollReverse = !scrollReverse;
                    }
                } else if (scrollY < rowHeight) {
                    scrollY += scrollSpeed;
                } else {
                    scrollReverse = !scrollReverse;
                }
            }
        }

        // These stay alive across columns and after the loop. The result screen uses the values
        // from the last cell drawn with col <= shotIndex.
        int assumedVerticalDelta = 0;
        int playerA = 0;
        int playerB = 1;
        int scoreA = 0;
        int scoreB = 0;

        for (int col = firstVisibleRound; col < gamesInThisRound; col++) {
            final int rows = TrickShotScreen.shotHistory[col].length;
            final int x = scrollX + columnWidth * col;
            int y = offsetY + scrollY;
            int verticalOffset = 0;
            int previousPairY = 0;

            // Each later column sits between the pair that feeds it. At distance 1, groupSize 2
            // shifts the column down by rowHeight / 2, and the row stride becomes 2 * rowHeight.
            // At distance 2 the shift is 1.5 * rowHeight and the stride 4 * rowHeight.
            if (col > firstVisibleRound) {
                final int distance = col - firstVisibleRound;
                final int groupSize = 1 << distance;
                verticalOffset = (groupSize >> 1) * rowHeight - (rowHeight >> 1);
                assumedVerticalDelta = groupSize * rowHeight - rowHeight;
                y += verticalOffset;
            }

            for (int row = 0; row < rows; row++) {
                // The connector leaves the cell at the column's right edge less the padding,
                // vertically centred on the cell.
                int connectorX = x + columnWidth - padding;
                int connectorY = y + (rowHeight >> 1) - (cellHeight >> 1);

                // Cells wholly left of the screen, right of it, above the band or more than one
                // stride below it are skipped. The position still advances for skipped cells.
                if (x + columnWidth - padding >= 0 && x <= ScreenMetrics.width && y + rowHeight >= offsetY
                        && y - (assumedVerticalDelta + rowHeight) <= clipArea.bottomY) {

                    if (col < gamesInThisRound - 1) {
                        Rasterizer.setColor(g, 13880360); // Connector color
                        g.drawLine(connectorX, connectorY, connectorX + (padding >> 1), connectorY);
                        // Each odd row closes a pair: a vertical line joins the previous row's
                        // connector to this one.
                        if (row % 2 == 1) {
                            g.drawLine(connectorX + (padding >> 1), previousPairY, connectorX + (padding >> 1), connectorY);
                            // The shift binds looser than +, so this is the midpoint (connectorY +
                            // previousPairY) / 2, where a line runs on to the next column.
                            g.drawLine(
                                    connectorX + (padding >> 1), connectorY + previousPairY >> 1,
                                    connectorX + padding, connectorY + previousPairY >> 1
                            );
                        }
                    }

                    // No box is drawn for the single winner cell shown on the last column in state
                    // 5.
                    if (TrickShotScreen.shotIndex != gamesInThisRound - 1 || !onFinalRound) {
                        final byte boxFrame = 0;
                        // Without a loaded box frame, a filled rectangle with a 1 px border and a
                        // centred "Vs" is drawn in its place.
                        if (game.boxImage.frames[boxFrame] == null) {
                            g.setColor(16119820);
                            g.fillRect(x, y, game.boxImage.getFrameWidth(boxFrame), game.boxImage.getFrameHeight(boxFrame));
                            g.setColor(1339701);
                            g.fillRect(x + 1, y + 1, game.boxImage.getFrameWidth(boxFrame) - 2, game.boxImage.getFrameHeight(boxFrame) - 2);

                            final short textWidth = font.stringWidth("Vs");
                            // Parsed as (frameWidth - textWidth) >> 1, which centres the text in
                            // the box.
                            final int textX = game.boxImage.getFrameWidth(boxFrame) - textWidth >> 1;
                            final int textY = game.boxImage.getFrameHeight(boxFrame) - font.getHeight() >> 1;

                            font.drawString(g, "Vs", x + textX, y + textY, PoolGame.renderer);
                        } else {
                            game.boxImage.drawFrame(g, boxFrame, x, y);
                        }
                    }

                    // Names appear only for columns already reached; later columns show empty
                    // boxes.
                    if (col <= TrickShotScreen.shotIndex) {
                        playerA = TrickShotScreen.shotHistory[col][row][0];
                        playerB = TrickShotScreen.shotHistory[col][row][1];

                        if (onFinalRound) {
                            scoreA = TrickShotScreen.pairResults[row][0];
                            scoreB = TrickShotScreen.pairResults[row][1];

                            // In state 5, each pair's scores are right-aligned 2 px left of the
                            // connector, on the top and bottom name lines. The last column gets no
                            // scores.
                            if (col != gamesInThisRound - 1) {
                                font.drawString(
                                        g, ":" + scoreA,
                                        x + columnWidth - font.stringWidth(":" + scoreA) - padding - 2,
                                        y, PoolGame.renderer
                                );
                                font.drawString(
                                        g, ":" + scoreB,
                                        x + columnWidth - font.stringWidth(":" + scoreB) - padding - 2,
                                        y + cellHeight + cellHeight, PoolGame.renderer
                                );
                            }
                        }

                        // The winner cell shows one name in the middle slot; other cells show both
                        // names, top and bottom.
                        if (TrickShotScreen.shotIndex == gamesInThisRound - 1 && onFinalRound) {
                            font.drawString(g, BallTables.names[playerA], x + (game.boxImage.getFrameWidth(0) >> 1) - (font.stringWidth(BallTables.names[playerA]) >> 1), y + cellHeight, PoolGame.renderer);
                        } else {
                            font.drawString(g, BallTables.names[playerA], x + (game.boxImage.getFrameWidth(0) >> 1) - (font.stringWidth(BallTables.names[playerA]) >> 1), y, PoolGame.renderer);
                            font.drawString(g, BallTables.names[playerB], x + (game.boxImage.getFrameWidth(0) >> 1) - (font.stringWidth(BallTables.names[playerB]) >> 1), y + cellHeight + cellHeight, PoolGame.renderer);
                        }
                    }
                }

                // Moves to the next row by the column's stride and remembers this connector for
                // the odd row that closes the pair.
                previousPairY = connectorY;
                y += assumedVerticalDelta + rowHeight;
            }
        }

        // The caller's clip is restored before drawing anything that is not bracket content.
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);

        if (TrickShotScreen.shotIndex == gamesInThisRound - 1 && onFinalRound) {
            if (game.ppTileImage.frames[0] != null && game.vegTileImage.frames[0] != null) {
                boolean useP = true;
                final byte bgFrame = 0;

                g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                // The tiles alternate and are shifted left by frameCounter. The x loop runs two
                // tile widths past the screen edge, so the shifted pattern still covers it.
                for (int y = 0; y < ScreenMetrics.height + game.ppTileImage.getFrameHeight(bgFrame); y += game.ppTileImage.getFrameHeight(bgFrame)) {
                    for (int x = 0; x < ScreenMetrics.width + (game.ppTileImage.getFrameWidth(bgFrame) << 1); x += game.ppTileImage.getFrameWidth(bgFrame)) {
                        if (useP) {
                            game.ppTileImage.drawFrame(g, bgFrame, x - game.frameCounter, y);
                        } else {
                            game.vegTileImage.drawFrame(g, bgFrame, x - game.frameCounter, y);
                        }
                        useP = !useP;
                    }
                }

                game.frameCounter++;
                // frameCounter wraps after two tile widths, one full period of the alternating
                // pair, so the scroll has no visible jump.
                if (game.frameCounter > game.ppTileImage.getFrameWidth(bgFrame) << 1) {
                    game.frameCounter = 0;
                }
                game.retryCount++;
                // retryCount is stepped and wrapped at three tile heights here but not read in
                // this method.
                if (game.retryCount > game.ppTileImage.getFrameHeight(bgFrame) * 3) {
                    game.retryCount = 0;
                }

                // Without the circle image, a black circle is filled centred on the screen, with a
                // diameter of the screen width less a scaled 60 px.
                if (game.blackCircleImage.frames[bgFrame] == null && game.wonImage.frames[bgFrame] != null) {
                    final int d = ScreenMetrics.width - ScreenMetrics.scaleX(60);
                    g.setColor(0);
                    g.fillArc(ScreenMetrics.width - d >> 1, ScreenMetrics.height - d >> 1, d, d, 0, 360);
                }
            } else {
                // If either background tile is missing, a solid fill replaces the tiled
                // background.
                g.setColor(24366);
                g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
            }

            if (game.blackCircleImage.frames[0] != null) {
                game.blackCircleImage.drawFrame(g, 0, ScreenMetrics.width - game.blackCircleImage.getImageWidth(0) >> 1, ScreenMetrics.height - game.blackCircleImage.getImageHeight(0) >> 1);
            }

            final byte frame = 0;
            final short textHeight = defaultFont.getHeight();

            game.wonImage.drawFrame(g, frame, ScreenMetrics.width - game.wonImage.getImageWidth(frame) >> 1, ScreenMetrics.height - game.wonImage.getImageHeight(frame) >> 1);

            // Two banners, each a black strip with a 1 px white edge, are placed one eighth of the
            // screen height from the top and from the bottom.
            g.setColor(16777215);
            g.fillRect(0, (ScreenMetrics.height >> 3) - 3, ScreenMetrics.width, textHeight + 6);
            g.setColor(0);
            g.fillRect(0, (ScreenMetrics.height >> 3) - 2, ScreenMetrics.width, textHeight + 4);

            g.setColor(16777215);
            g.fillRect(0, ScreenMetrics.height - (ScreenMetrics.height >> 3) - textHeight - 3, ScreenMetrics.width, textHeight + 6);
            g.setColor(0);
            g.fillRect(0, ScreenMetrics.height - (ScreenMetrics.height >> 3) - textHeight - 2, ScreenMetrics.width, textHeight + 4);

            System.out.println(BallTables.names[playerA]);

            // The texts depend on the last scores read: ties and scoreB wins show string 263 and
            // playerB's name with 308; otherwise strings 297 and 270 are shown.
            if (scoreA <= scoreB) {
                textFont.drawString(g, "" + Strings.get(263), (ScreenMetrics.width >> 1) - (textFont.stringWidth("" + Strings.get(263)) >> 1), ScreenMetrics.height >> 3, PoolGame.renderer);
                textFont.drawString(g, BallTables.names[playerB].toUpperCase() + " " + Strings.get(308), (ScreenMetrics.width >> 1) - (textFont.stringWidth(BallTables.names[playerB].toUpperCase() + " " + Strings.get(308)) >> 1), ScreenMetrics.height - (ScreenMetrics.height >> 3) - textHeight, PoolGame.renderer);
            } else {
                textFont.drawString(g, "" + Strings.get(297), (ScreenMetrics.width >> 1) - (textFont.stringWidth("" + Strings.get(297)) >> 1), ScreenMetrics.height >> 3, PoolGame.renderer);
                textFont.drawString(g, "" + Strings.get(270), (ScreenMetrics.width >> 1) - (textFont.stringWidth("" + Strings.get(270)) >> 1), ScreenMetrics.height - (ScreenMetrics.height >> 3) - textHeight, PoolGame.renderer);
            }
        } else if (TrickShotScreen.shotIndex != gamesInThisRound - 1
                && TrickShotScreen.shotIndex != gamesInThisRound - 2
                && (TrickShotScreen.shotIndex != gamesInThisRound - 3 || !onFinalRound)) {
            // The stick frame is drawn centred 14 px above the bottom. It is skipped when
            // shotIndex is on either of the last two columns, or on the third-last column in state
            // 5.
            MainMenuScreen.stickImage.drawFrame(g, 3, (ScreenMetrics.width - MainMenuScreen.stickImage.getFrameWidth(3)) / 2, ScreenMetrics.height - 14);
        }
    }
}
