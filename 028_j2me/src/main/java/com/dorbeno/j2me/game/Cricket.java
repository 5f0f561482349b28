/*
 * Plays cricket darts for two sides: each side closes 20 down to 15 and the bull by collecting
 * three marks on each, and scores points with further marks on numbers the opponent has left open.
 * startGame clears the marks and points of each player. onTurnEnd turns each thrown dart into
 * marks and points and checks for a win. Once the timer passes its limit, onIdle moves play on and
 * hands the turn over after maxThrows darts. onTurnStart picks an aim number for the computer,
 * paintScene and paintOverlay draw the board state, and saveState and loadState store the marks in
 * a fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gui.layout.TextFont;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.StringCodes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps its own marks per instance but reads and writes turn, dart and score data through static
 * BaseDarts fields, which every instance shares.
 */
public final class Cricket
extends BaseDarts {
    /**
     * Indexes into NUMBERS are the column indexes of marks; index 6 is the bull, stored as 25 so
     * that point awards on it multiply by 25.
     */
    public static final int[] NUMBERS = new int[]{20, 19, 18, 17, 16, 15, 25};
    /**
     * Set to 1 once onTurnEnd has found a winner and to 0 otherwise; onIdle reads it to choose
     * between continuing play and setState(5).
     */
    private int gameOver;
    // marks per player for each entry of NUMBERS; three marks close a number
    int[][] marks = new int[2][7];

    /**
     * Sets three darts per turn, runs the base setup, then zeroes points, marks and hit count for
     * each player; here remainingScore holds points earned, counting up from 0.
     */
    public final void startGame(int mode, int option) {
        BaseDarts.maxThrows = 3;
        super.startGame(mode, option);
        for (int player = 0; player < this.numPlayers; ++player) {
            BaseDarts.remainingScore[player] = 0;
            for (int i = 0; i < this.marks[player].length; ++i) {
                this.marks[player][i] = 0;
            }
            BaseDarts.hitCount[player] = 0;
        }
    }

    public final void paintHeldDarts(Graphics graphics, int x, int y) {
        super.paintDarts(graphics, x, y);
    }

    /**
     * True when either player has all seven numbers closed and at least as many points as the
     * other, so equal points with everything closed already counts as a win.
     */
    private boolean hasWon() {
        int i;
        int closed = 0;
        for (i = 0; i < this.marks[0].length; ++i) {
            int isClosed = this.marks[0][i] >= 3 ? 1 : 0;
            closed += isClosed;
        }
        // closed == 7 equals NUMBERS.length, so every number including the bull must be closed.
        if (closed == 7 && BaseDarts.remainingScore[0] >= BaseDarts.remainingScore[1]) {
            return true;
        }
        closed = 0;
        for (i = 0; i < this.marks[1].length; ++i) {
            int isClosed = this.marks[1][i] >= 3 ? 1 : 0;
            closed += isClosed;
        }
        if (closed == 7 && BaseDarts.remainingScore[1] >= BaseDarts.remainingScore[0]) {
            return true;
        }
        return false;
    }

    /**
     * Scores the dart at index dartsThrown: its zone and score give a target index and a mark
     * count, the marks are added, any surplus becomes points, and then either the game ends or
     * dartsThrown advances.
     */
    protected final void onTurnEnd() {
        // Stored first because the branches below derive the hit number from this score.
        BaseDarts.dartScores[BaseDarts.dartsThrown] = this.scoreForPosition(BaseDarts.targetPosition);
        int count = -1;
        int target = -1;
        // zones 0 and 1 are the double and single bull, 5 a double ring and 3 a triple ring
        if (BaseDarts.dartZones[BaseDarts.dartsThrown] == 0) {
            target = 6;
            count = 2;
        } else if (BaseDarts.dartZones[BaseDarts.dartsThrown] == 1) {
            target = 6;
            count = 1;
        } else if (BaseDarts.dartScores[BaseDarts.dartsThrown] > 0) {
            // A score of 0 is a miss and leaves target at -1. Doubles and triples divide back to
            // the face number: a triple 18 scores 54, giving number 18 and three marks.
            int number;
            if (BaseDarts.dartZones[BaseDarts.dartsThrown] == 5) {
                number = BaseDarts.dartScores[BaseDarts.dartsThrown] / 2;
                count = 2;
            } else if (BaseDarts.dartZones[BaseDarts.dartsThrown] == 3) {
                number = BaseDarts.dartScores[BaseDarts.dartsThrown] / 3;
                count = 3;
            } else {
                number = BaseDarts.dartScores[BaseDarts.dartsThrown];
                count = 1;
            }
            // Only 15 to 20 pass, mapping to indexes 5 down to 0 as in NUMBERS; 14 gives 6, which
            // is not below 6, so lower numbers add no marks and index 6 is reached only through
            // the bull zones.
            if (20 - number < 6) {
                target = 20 - number;
            }
        }
        if (target != -1) {
            int player;
            int extra;
            int[] playerMarks = this.marks[BaseDarts.currentPlayer];
            playerMarks[target] = playerMarks[target] + count;
            // marks beyond three score points while the opponent has not closed the number
            if (this.marks[BaseDarts.currentPlayer][target] - 3 > 0 && this.marks[BaseDarts.currentPlayer ^ 1][target] < 3) {
                // Example: two marks on 19 plus a triple make five, so if the opponent has fewer
                // than three on 19 the player gains 2 × 19 = 38 points.
                extra = this.marks[BaseDarts.currentPlayer][target] - 3;
                player = BaseDarts.currentPlayer;
                BaseDarts.remainingScore[player] = BaseDarts.remainingScore[player] + extra * NUMBERS[target];
            }
            // Caps stored marks at three whether or not points were awarded, so marks - 3 on a
            // later hit counts only that hit's own surplus.
            if (this.marks[BaseDarts.currentPlayer][target] > 3) {
                extra = this.marks[BaseDarts.currentPlayer][target] - 3;
                player = BaseDarts.currentPlayer;
                this.marks[player][target] = this.marks[player][target] - extra;
            }
        }
        // On a win dartsThrown is left unchanged and gameOver becomes 1, so onIdle ends the game
        // instead of handing over the turn.
        if (this.hasWon()) {
            this.gameOver = 1;
        } else {
            ++BaseDarts.dartsThrown;
            this.gameOver = 0;
        }
        // Set after every dart; onIdle waits for timer to exceed this same value before acting.
        BaseDarts.timeLimit = 65536;
    }

    /**
     * Always false, so a round never ends through this check; turn changes and the game end go
     * through onIdle.
     */
    public final boolean isRoundOver() {
        return false;
    }

    /**
     * Acts only once timer has passed 65536. During play it hands the turn to the next player
     * after maxThrows darts, showing a message when that player is a computer, then calls
     * setState(0); after a win it calls setState(5).
     */
    public final void onIdle() {
        if (this.gameOver == 0) {
            if (BaseDarts.timer > 65536) {
                if (BaseDarts.dartsThrown == BaseDarts.maxThrows) {
                    int player = BaseDarts.currentPlayer;
                    BaseDarts.currentPlayer = player + 1;
                    // The two loops wrap currentPlayer into 0..numPlayers-1; adding one can only
                    // overshoot, so with two players 1 becomes 2 and then 0.
                    while (BaseDarts.currentPlayer < 0) {
                        BaseDarts.currentPlayer += BaseDarts.numPlayers - 1 - 0 + 1;
                    }
                    while (BaseDarts.currentPlayer > BaseDarts.numPlayers - 1) {
                        BaseDarts.currentPlayer -= BaseDarts.numPlayers - 1 - 0 + 1;
                    }
                    // The message is built from string entries 92 and 93 around the one-based
                    // number of the new current player.
                    if (this.isComputerPlayer()) {
                        GameScreen.showMessage("" + StringCodes.getString(92) + " " + (BaseDarts.currentPlayer + 1) + " " + StringCodes.getString(93) + "", true, 131072, 0);
                    }
                }
                this.setState(0);
            }
        } else if (this.gameOver == 1 && BaseDarts.timer > 65536) {
            this.setState(5);
        }
    }

    /**
     * Chooses the number the computer aims at, stored in hitZone as a board value (25 for the
     * bull) rather than an index, and always sets hitSegment to 3.
     */
    protected final void onTurnStart() {
        BaseDarts.hitZone = 0;
        // Only when not ahead on points: defendNumber is the first number the opponent has closed
        // and this player has not, where the opponent can keep scoring, and scoreNumber the first
        // number this player has closed and the opponent has not. Either stays 0 when none fits.
        if (BaseDarts.remainingScore[BaseDarts.currentPlayer ^ 1] >= BaseDarts.remainingScore[BaseDarts.currentPlayer]) {
            int defendNumber = 0;
            for (int i = 0; i < this.marks[0].length; ++i) {
                if (this.marks[BaseDarts.currentPlayer ^ 1][i] < 3 || this.marks[BaseDarts.currentPlayer][i] >= 3) continue;
                defendNumber = NUMBERS[i];
                break;
            }
            int scoreNumber = 0;
            for (int i = 0; i < this.marks[0].length; ++i) {
                if (this.marks[BaseDarts.currentPlayer][i] < 3 || this.marks[BaseDarts.currentPlayer ^ 1][i] >= 3) continue;
                scoreNumber = NUMBERS[i];
                break;
            }
            // FixedMath.choose settles between the two candidates; if hitZone comes out 0, the
            // fallback below still applies.
            BaseDarts.hitZone = FixedMath.choose(defendNumber, scoreNumber);
        }
        // Fallback when ahead or when nothing was picked: the first number, in NUMBERS order from
        // 20 down to the bull, that this player has not closed. If all are closed, hitZone stays
        // 0.
        if (BaseDarts.hitZone == 0) {
            for (int i = 0; i < this.marks[0].length; ++i) {
                if (this.marks[BaseDarts.currentPlayer][i] >= 3) continue;
                BaseDarts.hitZone = NUMBERS[i];
                break;
            }
        }
        BaseDarts.hitSegment = 3;
    }

    /**
     * Returns the index of the leading player: one with all seven closed and strictly more points,
     * otherwise whoever has more points, and the current player on equal points. Example: points
     * 40 and 40 return currentPlayer; 15 and 40 return 1.
     */
    public final int getStartScore() {
        int i;
        int closed = 0;
        for (i = 0; i < this.marks[0].length; ++i) {
            int isClosed = this.marks[0][i] >= 3 ? 1 : 0;
            closed += isClosed;
        }
        if (closed == 7 && BaseDarts.remainingScore[0] > BaseDarts.remainingScore[1]) {
            return 0;
        }
        closed = 0;
        for (i = 0; i < this.marks[1].length; ++i) {
            int isClosed = this.marks[1][i] >= 3 ? 1 : 0;
            closed += isClosed;
        }
        if (closed == 7 && BaseDarts.remainingScore[1] > BaseDarts.remainingScore[0]) {
            return 1;
        }
        if (BaseDarts.remainingScore[1] > BaseDarts.remainingScore[0]) {
            return 1;
        }
        if (BaseDarts.remainingScore[0] > BaseDarts.remainingScore[1]) {
            return 0;
        }
        return BaseDarts.currentPlayer;
    }

    /**
     * Sets every mark of the given player to three, closing all numbers, and clears every mark of
     * each other player; points are left as they are.
     */
    public final void applyAiLevel(int player) {
        for (int i = 0; i < this.numPlayers; ++i) {
            if (i != player) {
                for (int j = 0; j < this.marks[i].length; ++j) {
                    this.marks[i][j] = 0;
                }
                continue;
            }
            for (int j = 0; j < this.marks[i].length; ++j) {
                this.marks[i][j] = 3;
            }
        }
    }

    /**
     * Marks each number from the current player's view: open for both is drawn at the centre and
     * at four one-pixel neighbours, the neighbours in a second colour; closed by the opponent only
     * is drawn at all five positions in one colour; closed by this player only is drawn once;
     * closed by both is not drawn.
     */
    public final void paintOverlay(Graphics graphics, int x, int y) {
        for (int i = 0; i < this.marks[0].length; ++i) {
            if (this.marks[BaseDarts.currentPlayer][i] < 3) {
                if (this.marks[BaseDarts.currentPlayer ^ 1][i] < 3) {
                    this.drawDartMarker(graphics, x, y, 16776960, NUMBERS[i], 1);
                    this.drawDartMarker(graphics, x + 1, y, 13421772, NUMBERS[i], 1);
                    this.drawDartMarker(graphics, x - 1, y, 13421772, NUMBERS[i], 1);
                    this.drawDartMarker(graphics, x, y + 1, 13421772, NUMBERS[i], 1);
                    this.drawDartMarker(graphics, x, y - 1, 13421772, NUMBERS[i], 1);
                    continue;
                }
                this.drawDartMarker(graphics, x, y, 16711680, NUMBERS[i], 1);
                this.drawDartMarker(graphics, x + 1, y, 16711680, NUMBERS[i], 1);
                this.drawDartMarker(graphics, x - 1, y, 16711680, NUMBERS[i], 1);
                this.drawDartMarker(graphics, x, y + 1, 16711680, NUMBERS[i], 1);
                this.drawDartMarker(graphics, x, y - 1, 16711680, NUMBERS[i], 1);
                continue;
            }
            if (this.marks[BaseDarts.currentPlayer ^ 1][i] >= 3) continue;
            this.drawDartMarker(graphics, x, y, 65280, NUMBERS[i], 1);
        }
    }

    /**
     * Draws a scoreboard table: a header row with the number labels and Pts, then one row per
     * player with name, divider, the seven mark counts and points, each centred in its column,
     * plus a box beside the player on turn.
     */
    public final void paintScene(Graphics graphics) {
        // Vertical offset that centres primary-font text in a row; its absolute value is reused
        // below as the horizontal gap between columns.
        int textOffset = (GameScreen.rowImage.getFrameHeight(0) - TextFont.primary.getHeight()) / 2;
        int padding = FixedMath.abs(textOffset);
        int left = 0;
        int markerOffset = (GameScreen.rowImage.getFrameHeight(0) - 4) / 2;
        // Three paddings plus a fixed sample string's width plus 4, leaving room for the 4-pixel
        // turn box placed at nameWidth - (padding + 4).
        int nameWidth = padding * 3 + TextFont.primary.stringWidth("Brnvld") + 4;
        short dividerWidth = GameScreen.dividerImage.getFrameWidth(0);
        short width20 = TextFont.secondary.stringWidth("20");
        short width19 = TextFont.secondary.stringWidth("19");
        short width18 = TextFont.secondary.stringWidth("18");
        short width17 = TextFont.secondary.stringWidth("17");
        short width16 = TextFont.secondary.stringWidth("16");
        short width15 = TextFont.secondary.stringWidth("15");
        short widthBull = TextFont.secondary.stringWidth("B");
        // The points column is as wide as the wider of its label and a three-digit sample, so
        // header and rows share one width.
        short pointsWidth = FixedMath.max(TextFont.secondary.stringWidth("Pts"), TextFont.secondary.stringWidth("501"));
        int scoresWidth = padding + width20 + padding + width19 + padding + width18 + padding + width17 + padding + width16 + padding + width15 + padding + widthBull + padding + pointsWidth + padding;
        int totalWidth = nameWidth + dividerWidth + scoresWidth;
        int top = GameScreen.titleBar.height;
        GameScreen.tileArea(graphics, GameScreen.headerImage, 0, 0, top, totalWidth, GameScreen.headerImage.getFrameHeight(0), 0);
        int headerY = top + (GameScreen.headerImage.getFrameHeight(0) - TextFont.primary.getHeight()) / 2;
        // Labels start one padding after the divider, and each next column starts padding plus the
        // previous column's width further on; Pts is centred within pointsWidth.
        int columnX = left + nameWidth + padding + dividerWidth;
        TextFont.primary.drawString(graphics, "20", columnX, headerY, clipRect);
        TextFont.primary.drawString(graphics, "19", columnX += padding + width20, headerY, clipRect);
        TextFont.primary.drawString(graphics, "18", columnX += padding + width19, headerY, clipRect);
        TextFont.primary.drawString(graphics, "17", columnX += padding + width18, headerY, clipRect);
        TextFont.primary.drawString(graphics, "16", columnX += padding + width17, headerY, clipRect);
        TextFont.primary.drawString(graphics, "15", columnX += padding + width16, headerY, clipRect);
        TextFont.primary.drawString(graphics, "B", columnX += padding + width15, headerY, clipRect);
        TextFont.primary.drawString(graphics, "Pts", columnX + padding + widthBull + (pointsWidth - TextFont.primary.stringWidth("Pts")) / 2, headerY, clipRect);
        int rowY = top + GameScreen.headerImage.getFrameHeight(0);
        // Row i shows marks[i] and remainingScore[i] beside the name at playerOrder[i]; rowY
        // advances by the row image's frame height per row.
        for (int i = 0; i < this.numPlayers; ++i) {
            GameScreen.tileArea(graphics, GameScreen.rowImage, 0, 0, rowY, nameWidth, GameScreen.rowImage.getFrameHeight(0), 10263708);
            TextFont.primary.drawString(graphics, GameScreen.playerNames[GameScreen.playerOrder[i]], left + padding, rowY + textOffset, clipRect);
            GameScreen.tileArea(graphics, GameScreen.dividerImage, 0, left + nameWidth, rowY, dividerWidth, GameScreen.dividerImage.getFrameHeight(0), 0);
            GameScreen.tileArea(graphics, GameScreen.scoreImage, 0, left + nameWidth + dividerWidth, rowY, scoresWidth, GameScreen.scoreImage.getFrameHeight(0), 2701162);
            // Each value is centred as columnX + (columnWidth - textWidth) / 2; for a column 10
            // wide and text 6 wide it is drawn 2 pixels in.
            columnX = left + nameWidth + dividerWidth + padding;
            String text = "" + this.marks[i][0];
            short textWidth = TextFont.primary.stringWidth(text);
            TextFont.primary.drawString(graphics, text, columnX + (width20 - textWidth) / 2, rowY + textOffset, clipRect);
            columnX += padding + width20;
            text = "" + this.marks[i][1];
            textWidth = TextFont.primary.stringWidth(text);
            TextFont.primary.drawString(graphics, text, columnX + (width19 - textWidth) / 2, rowY + textOffset, clipRect);
            columnX += padding + width19;
            text = "" + this.marks[i][2];
            textWidth = TextFont.primary.stringWidth(text);
            TextFont.primary.drawString(graphics, text, columnX + (width18 - textWidth) / 2, rowY + textOffset, clipRect);
            columnX += padding + width18;
            text = "" + this.marks[i][3];
            textWidth = TextFont.primary.stringWidth(text);
            TextFont.primary.drawString(graphics, text, columnX + (width17 - textWidth) / 2, rowY + textOffset, clipRect);
            columnX += padding + width17;
            text = "" + this.marks[i][4];
            textWidth = TextFont.primary.stringWidth(text);
            TextFont.primary.drawString(graphics, text, columnX + (width16 - textWidth) / 2, rowY + textOffset, clipRect);
            columnX += padding + width16;
            text = "" + this.marks[i][5];
            textWidth = TextFont.primary.stringWidth(text);
            TextFont.primary.drawString(graphics, text, columnX + (width15 - textWidth) / 2, rowY + textOffset, clipRect);
            columnX += padding + width15;
            text = "" + this.marks[i][6];
            textWidth = TextFont.primary.stringWidth(text);
            TextFont.primary.drawString(graphics, text, columnX + (widthBull - textWidth) / 2, rowY + textOffset, clipRect);
            columnX += padding + widthBull;
            text = "" + BaseDarts.remainingScore[i];
            textWidth = TextFont.primary.stringWidth(text);
            TextFont.primary.drawString(graphics, text, columnX + (pointsWidth - textWidth) / 2, rowY + textOffset, clipRect);
            if (BaseDarts.currentPlayer == i) {
                // small box next to the name of the player on turn
                int markerX = left + nameWidth - (padding + 4);
                int markerY = rowY + markerOffset;
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(markerX, markerY, 4, 4);
                graphics.setColor(0);
                graphics.drawRect(markerX, markerY, 4, 4);
            }
            rowY += GameScreen.rowImage.getFrameHeight(0);
        }
    }

    /**
     * Writes nothing at all for more than two players; otherwise the base state, then each of the
     * seven numbers as player 0's marks followed by player 1's.
     */
    protected final void saveState(DataOutputStream dataOutputStream) throws IOException {
        if (this.numPlayers > 2) {
            return;
        }
        super.saveState(dataOutputStream);
        for (int i = 0; i < this.marks[0].length; ++i) {
            dataOutputStream.writeInt(this.marks[0][i]);
            dataOutputStream.writeInt(this.marks[1][i]);
        }
    }

    /**
     * Reads back in saveState's order: base state first, then for each number player 0's marks and
     * then player 1's, filling both rows of marks.
     */
    protected final void loadState(DataInputStream dataInputStream) throws IOException {
        super.loadState(dataInputStream);
        for (int i = 0; i < this.marks[0].length; ++i) {
            this.marks[0][i] = dataInputStream.readInt();
            this.marks[1][i] = dataInputStream.readInt();
        }
    }
}
