/*
 * Runs a two-player Cricket darts game on the shared BaseGame turn machinery. Each player marks
 * the 20 to 15 slots and the bull, and marks beyond three on a slot score its point value while
 * the opponent still has that slot open. processThrow turns each dart into marks and points and
 * sets phase. updateState reads phase once stateTimer passes its threshold, then hands the turn on
 * or ends the game. The AI, the board markers and the scoreboard all read the same marks and
 * scores arrays, and save and load append the marks after the base state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Cricket extends BaseGame {
    /**
     * Point value per slot index: slots 0 to 5 are board numbers 20 down to 15, so a number's slot
     * is 20 minus the number, and slot 6 is the bull.
     */
    public static final int[] pointValues = {20, 19, 18, 17, 16, 15, 25};
    /**
     * marks[player][slot] is 0 to 3 after every processThrow, 3 meaning closed; there are rows for
     * two players only, matching the currentPlayer ^ 1 opponent lookups used throughout.
     */
    public int[][] marks = new int[2][7];
    /**
     * 0 while the turn continues and 1 once a throw has ended the game; read by updateState.
     */
    private int phase;

    public final void startGame(int seed, int modeParam) {
        // Set before the base call so that any base setup that reads dartsPerTurn already sees
        // three darts.
        this.dartsPerTurn = 3;
        super.startGame(seed, modeParam);
        for (int p = 0; p < this.playerCount; p++) {
            this.scores[p] = 0;
            for (int i = 0; i < this.marks[p].length; i++) {
                this.marks[p][i] = 0;
            }
            this.playerTotals[p] = 0;
        }
    }

    /**
     * A player wins once all seven slots are closed and their score is strictly higher. A tie on
     * points ends the game, with no winner, only once both players have closed every slot.
     */
    private boolean isGameOver() {
        int count = 0;
        for (int i = 0; i < this.marks[0].length; i++) {
            if (this.marks[0][i] >= 3) {
                count++;
            }
        }
        if (count == 7 && this.scores[0] > this.scores[1]) {
            return true;
        }
        int count2 = 0;
        for (int i = 0; i < this.marks[1].length; i++) {
            if (this.marks[1][i] >= 3) {
                count2++;
            }
        }
        if (count2 == 7 && this.scores[1] > this.scores[0]) {
            return true;
        }
        if (count == 7 && count2 == 7) {
            return true;
        }
        return false;
    }

    @Override // unnamed.BaseGame
    public final void processThrow() {
        // scoreOf gives the dart's full score; for rings 5 and 3 the code divides it by 2 or 3 to
        // recover the board number.
        int rawValue = scoreOf(this.hitPoint);
        this.dartScores[this.dartIndex] = rawValue;
        // A targetIdx of -1 means the dart counts for no slot, as with a zero score or a number
        // below 15.
        int targetIdx = -1;
        int hitValue = -1;
        // Rings 0 and 1 both go to the bull slot, ring 0 as two marks and ring 1 as one; other
        // rings count only when the dart scored above zero.
        if (this.dartRings[this.dartIndex] != 0) {
            if (this.dartRings[this.dartIndex] == 1) {
                targetIdx = 6;
                hitValue = 1;
            } else if (this.dartScores[this.dartIndex] > 0) {
                int boardNum;
                if (this.dartRings[this.dartIndex] == 5) {
                    // Example: a double 16 scores 32, giving boardNum 16 and two marks.
                    boardNum = this.dartScores[this.dartIndex] / 2;
                    hitValue = 2;
                } else if (this.dartRings[this.dartIndex] == 3) {
                    // Example: a treble 18 scores 54, so boardNum is 18 and three marks go to slot
                    // 2.
                    boardNum = this.dartScores[this.dartIndex] / 3;
                    hitValue = 3;
                } else {
                    boardNum = this.dartScores[this.dartIndex];
                    hitValue = 1;
                }
                // Numbers 15 to 20 map to slots 5 down to 0; anything lower gives 6 or more and is
                // ignored.
                if (20 - boardNum < 6) {
                    targetIdx = 20 - boardNum;
                }
            }
        } else {
            targetIdx = 6;
            hitValue = 2;
        }
        if (targetIdx != -1) {
            // Marks past the third are surplus. Each surplus mark scores pointValues[slot] while
            // the opponent has fewer than three there, and the surplus is then removed so the
            // count stays at 3. Example: 2 marks on 20 plus a treble gives 5 and cap 2, which is
            // 40 points if the opponent's 20 is open, and marks go back to 3.
            this.marks[this.currentPlayer][targetIdx] = hitValue + this.marks[this.currentPlayer][targetIdx];
            int cap = this.marks[this.currentPlayer][targetIdx] - 3;
            if (cap > 0) {
                if (this.marks[this.currentPlayer ^ 1][targetIdx] < 3) {
                    this.scores[this.currentPlayer] = this.scores[this.currentPlayer] + (pointValues[targetIdx] * cap);
                }
                this.marks[this.currentPlayer][targetIdx] = this.marks[this.currentPlayer][targetIdx] - cap;
            }
        }
        // On game over dartIndex is left as it is and phase 1 leads updateState to beginPhase(5);
        // otherwise the next dart index is taken.
        if (isGameOver()) {
            this.phase = 1;
        } else {
            this.dartIndex++;
            this.phase = 0;
        }
        this.throwDelay = 65536;
    }

    @Override // unnamed.BaseGame
    public final void updateState() {
        if (this.phase == 0) {
            // Nothing happens until stateTimer passes 65536. After that each call restarts phase 0
            // through beginPhase, and hands the turn on only once dartIndex has reached
            // dartsPerTurn.
            if (this.stateTimer > 65536) {
                if (this.dartIndex == this.dartsPerTurn) {
                    // Move on to the next player, wrapping around
                    this.currentPlayer++;
                    // The two loops wrap currentPlayer into 0 to playerCount-1; with two players,
                    // 1 + 1 = 2 becomes 0.
                    while (this.currentPlayer < 0) {
                        this.currentPlayer += this.playerCount;
                    }
                    while (this.currentPlayer > this.playerCount - 1) {
                        this.currentPlayer -= this.playerCount;
                    }
                    if (isHumanTurn()) {
                        Match.showSubtitle("PLAYER " + (this.currentPlayer + 1) + " TO THROW!", true, 131072, 0);
                    }
                }
                beginPhase(0);
                return;
            }
            return;
        }
        if (this.phase == 1) {
            if (this.stateTimer > 65536) {
                // Phase 1 is set only by a throw that ended the game; after the same delay it
                // moves the base game to phase 5.
                beginPhase(5);
            }
        }
    }

    @Override // unnamed.BaseGame
    public final void chooseAiTarget() {
        // 0 means no target yet; the fallback below tests for it, and it stays 0 if this player
        // has closed every slot.
        this.aiTarget = 0;
        // Only when the AI is level or behind does it look for a slot to defend (opponent closed,
        // AI open) and a slot to attack (AI closed, opponent open). It takes the first of each in
        // slot order and aims at the higher point value. Example: opponent closed 19 and AI closed
        // 20 gives max(19, 20) = 20; a bull candidate gives 25.
        if (this.scores[this.currentPlayer ^ 1] >= this.scores[this.currentPlayer]) {
            int oppClosePointValue = 0;
            int i2 = 0;
            while (true) {
                if (i2 >= this.marks[0].length) {
                    break;
                }
                if (this.marks[this.currentPlayer ^ 1][i2] >= 3 && this.marks[this.currentPlayer][i2] < 3) {
                    oppClosePointValue = pointValues[i2];
                    break;
                }
                i2++;
            }
            int closePointValue = 0;
            int i3 = 0;
            while (true) {
                if (i3 >= this.marks[0].length) {
                    break;
                }
                if (this.marks[this.currentPlayer][i3] >= 3 && this.marks[this.currentPlayer ^ 1][i3] < 3) {
                    closePointValue = pointValues[i3];
                    break;
                }
                i3++;
            }
            this.aiTarget = MathUtil.max(oppClosePointValue, closePointValue);
        }
        // When the AI is ahead, or when neither search found a slot, it aims at the first slot it
        // has not closed yet, working from 20 down to the bull.
        if (this.aiTarget == 0) {
            int i4 = 0;
            while (true) {
                if (i4 >= this.marks[0].length) {
                    break;
                }
                if (this.marks[this.currentPlayer][i4] < 3) {
                    this.aiTarget = pointValues[i4];
                    break;
                }
                i4++;
            }
        }
        // Ring 3 is the code processThrow treats as a treble, so the AI always aims for three
        // marks.
        this.aiRing = 3;
    }

    @Override // unnamed.BaseGame
    public final int getWinner() {
        // Repeats the first two checks of isGameOver; the all-closed equal-points ending and a
        // running game both return -1 here.
        int count = 0;
        for (int i = 0; i < this.marks[0].length; i++) {
            if (this.marks[0][i] >= 3) {
                count++;
            }
        }
        if (count == 7 && this.scores[0] > this.scores[1]) {
            return 0;
        }
        int count2 = 0;
        for (int i = 0; i < this.marks[1].length; i++) {
            if (this.marks[1][i] >= 3) {
                count2++;
            }
        }
        if (count2 == 7 && this.scores[1] > this.scores[0]) {
            return 1;
        }
        return -1;
    }

    @Override // unnamed.BaseGame
    public final void forceWin(int winner) {
        // Only marks change: the winner gets all seven slots closed and everyone else none. Scores
        // stay as they are, so getWinner names this player only if their score already leads.
        for (int player = 0; player < this.playerCount; player++) {
            if (player != winner) {
                for (int slot = 0; slot < this.marks[player].length; slot++) {
                    this.marks[player][slot] = 0;
                }
            } else {
                for (int slot = 0; slot < this.marks[player].length; slot++) {
                    this.marks[player][slot] = 3;
                }
            }
        }
    }

    @Override // unnamed.BaseGame
    public final void paintBoard(Graphics graphics, int boardX, int boardY) {
        // Markers are coloured from the current player's view: grey where both are open, red where
        // only the opponent has closed, green where only the current player has. Slots closed by
        // both get no marker. The base board is painted afterwards, on top of the markers.
        for (int slot = 0; slot < this.marks[0].length; slot++) {
            if (this.marks[this.currentPlayer][slot] < 3) {
                if (this.marks[this.currentPlayer ^ 1][slot] < 3) {
                    paintMarker(graphics, boardX, boardY, 13421772, pointValues[slot], 1);
                } else {
                    paintMarker(graphics, boardX, boardY, 16711680, pointValues[slot], 1);
                }
            } else if (this.marks[this.currentPlayer ^ 1][slot] < 3) {
                paintMarker(graphics, boardX, boardY, 65280, pointValues[slot], 1);
            }
        }
        super.paintBoard(graphics, boardX, boardY);
    }

    @Override // unnamed.BaseGame
    public final void paintScoreboard(Graphics graphics) {
        // xx centres a text line vertically in a player row, and txtY centres the 3-pixel turn
        // marker.
        int xx = (Match.scoreLeftFill.frameHeight(0) - Fonts.smallFont.getHeight()) / 2;
        int txtX = 0;
        int txtY = (Match.scoreLeftFill.frameHeight(0) - 3) / 2;
        // length is the name column width: the width of the fixed string Brnvld minus 3.
        int length = (-6) + Fonts.smallFont.stringWidth("Brnvld") + 3;
        short partitionWidth = Match.scorePartition.frameWidth(0);
        short numberWidth = Fonts.smallFont.stringWidth("20");
        short width19 = Fonts.smallFont.stringWidth("19");
        short width18 = Fonts.smallFont.stringWidth("18");
        short width17 = Fonts.smallFont.stringWidth("17");
        short width16 = Fonts.smallFont.stringWidth("16");
        short width15 = Fonts.smallFont.stringWidth("15");
        short bullWidth = Fonts.smallFont.stringWidth("B");
        // The points column is at least as wide as 501, so three-digit scores fit.
        short pointsWidth = MathUtil.maxShort(Fonts.smallFont.stringWidth("Pts"), Fonts.smallFont.stringWidth("501"));
        // Each column is its label width minus 2, so neighbouring columns overlap by two pixels;
        // marksWidth sums the seven slot columns and the points column. Example: with every label
        // 10 pixels wide, the columns step by 8.
        int marksWidth = -2 + numberWidth - 2 + width19 - 2 + width18 - 2 + width17 - 2 + width16 - 2 + width15 - 2 + bullWidth - 2 + pointsWidth - 2;
        int mkWidth = length + partitionWidth + marksWidth;
        // Subtracting the total width from the display width right-aligns the table.
        int shw = Display.width - mkWidth;
        int shsh = Match.barRect.y + 1;
        Match.drawTiledSprite(graphics, Match.scoreHeader, 0, shw, shsh, mkWidth, Match.scoreHeader.frameHeight(0), 0);
        int sht = shsh + (Match.scoreHeader.frameHeight(0) - Fonts.smallFont.getHeight()) / 2;
        // Header labels start two pixels left of the partition's right edge and advance by the
        // same column steps as the row values below.
        int x = shw + length - 2 + partitionWidth;
        Fonts.smallFont.drawString(graphics, "20", x, sht, BaseGame.anchorTop);
        int x2 = x + (-2 + numberWidth);
        Fonts.smallFont.drawString(graphics, "19", x2, sht, BaseGame.anchorTop);
        int x3 = x2 + (-2 + width19);
        Fonts.smallFont.drawString(graphics, "18", x3, sht, BaseGame.anchorTop);
        int x4 = x3 + (-2 + width18);
        Fonts.smallFont.drawString(graphics, "17", x4, sht, BaseGame.anchorTop);
        int x5 = x4 + (-2 + width17);
        Fonts.smallFont.drawString(graphics, "16", x5, sht, BaseGame.anchorTop);
        int x6 = x5 + (-2 + width16);
        Fonts.smallFont.drawString(graphics, "15", x6, sht, BaseGame.anchorTop);
        int x7 = x6 + (-2 + width15);
        Fonts.smallFont.drawString(graphics, "B", x7, sht, BaseGame.anchorTop);
        Fonts.smallFont.drawString(graphics, "Pts", x7 + (-2 + bullWidth) + (pointsWidth - Fonts.smallFont.stringWidth("Pts")) / 2, sht, BaseGame.anchorTop);
        int sy = shsh + Match.scoreHeader.frameHeight(0);
        // One row per player, each as tall as a scoreLeftFill frame.
        for (int p = 0; p < this.playerCount; p++) {
            Match.drawTiledSprite(graphics, Match.scoreLeftFill, 0, shw, sy, length, Match.scoreLeftFill.frameHeight(0), 10263708);
            Fonts.smallFont.drawString(graphics, Match.shortNames[Match.playerIndices[p]], shw - 2, sy + xx, BaseGame.anchorTop);
            Match.drawTiledSprite(graphics, Match.scorePartition, 0, shw + length, sy, partitionWidth, Match.scorePartition.frameHeight(0), 0);
            Match.drawTiledSprite(graphics, Match.scoreRightFill, 0, shw + length + partitionWidth, sy, marksWidth, Match.scoreRightFill.frameHeight(0), 2701162);
            int x9 = shw + length + partitionWidth - 2;
            String stats = "" + this.marks[p][0];
            short statsWidth = Fonts.smallFont.stringWidth(stats);
            // Each value is centred in its column by half the difference between the column width
            // and the text width.
            Fonts.smallFont.drawString(graphics, stats, x9 + (numberWidth - statsWidth) / 2, sy + xx, BaseGame.anchorTop);
            int x10 = x9 + (-2 + numberWidth);
            String stats2 = "" + this.marks[p][1];
            short statsWidth2 = Fonts.smallFont.stringWidth(stats2);
            Fonts.smallFont.drawString(graphics, stats2, x10 + (width19 - statsWidth2) / 2, sy + xx, BaseGame.anchorTop);
            int x11 = x10 + (-2 + width19);
            String stats3 = "" + this.marks[p][2];
            short statsWidth3 = Fonts.smallFont.stringWidth(stats3);
            Fonts.smallFont.drawString(graphics, stats3, x11 + (width18 - statsWidth3) / 2, sy + xx, BaseGame.anchorTop);
            int x12 = x11 + (-2 + width18);
            String stats4 = "" + this.marks[p][3];
            short statsWidth4 = Fonts.smallFont.stringWidth(stats4);
            Fonts.smallFont.drawString(graphics, stats4, x12 + (width17 - statsWidth4) / 2, sy + xx, BaseGame.anchorTop);
            int x13 = x12 + (-2 + width17);
            String stats5 = "" + this.marks[p][4];
            short statsWidth5 = Fonts.smallFont.stringWidth(stats5);
            Fonts.smallFont.drawString(graphics, stats5, x13 + (width16 - statsWidth5) / 2, sy + xx, BaseGame.anchorTop);
            int x14 = x13 + (-2 + width16);
            String stats6 = "" + this.marks[p][5];
            short statsWidth6 = Fonts.smallFont.stringWidth(stats6);
            Fonts.smallFont.drawString(graphics, stats6, x14 + (width15 - statsWidth6) / 2, sy + xx, BaseGame.anchorTop);
            int x15 = x14 + (-2 + width15);
            String stats7 = "" + this.marks[p][6];
            short statsWidth7 = Fonts.smallFont.stringWidth(stats7);
            Fonts.smallFont.drawString(graphics, stats7, x15 + (bullWidth - statsWidth7) / 2, sy + xx, BaseGame.anchorTop);
            int x16 = x15 + (-2 + bullWidth);
            String stats8 = "" + this.scores[p];
            short statsWidth8 = Fonts.smallFont.stringWidth(stats8);
            Fonts.smallFont.drawString(graphics, stats8, x16 + (pointsWidth - statsWidth8) / 2, sy + xx, BaseGame.anchorTop);
            // The current player's row gets a white 3 by 3 square with a black outline at the left
            // edge of the partition.
            if (this.currentPlayer == p) {
                int mrx = shw + length - 1;
                int mry = sy + txtY;
                graphics.setColor(16777215);
                graphics.fillRect(mrx, mry, 3, 3);
                graphics.setColor(0);
                graphics.drawRect(mrx, mry, 3, 3);
            }
            sy += Match.scoreLeftFill.frameHeight(0);
        }
    }

    @Override // unnamed.BaseGame
    public final void save(DataOutputStream dataOutputStream) throws IOException {
        // The marks follow the base state as 14 ints, player 0 then player 1 for each slot; load
        // must read them in exactly this order.
        super.save(dataOutputStream);
        for (int i = 0; i < this.marks[0].length; i++) {
            dataOutputStream.writeInt(this.marks[0][i]);
            dataOutputStream.writeInt(this.marks[1][i]);
        }
    }

    @Override // unnamed.BaseGame
    public final void load(DataInputStream dataInputStream) throws IOException {
        // Reads the layout that save writes: the base state first, then the marks of both players
        // interleaved per slot.
        super.load(dataInputStream);
        for (int i = 0; i < this.marks[0].length; i++) {
            this.marks[0][i] = dataInputStream.readInt();
            this.marks[1][i] = dataInputStream.readInt();
        }
    }
}
