/*
 * Runs a two-player cricket darts game on top of BaseDarts. onLanding turns landings on 20 to 15
 * and the bull into marks, and marks past three score points until the opponent closes that
 * number. The game ends once a player has closed all seven numbers without trailing on points.
 * onLanding updates the shared marks and playerScores and sets phase, which updateFrame reads
 * after the landing delay to either pass play on or end the game. computeDartPosition picks the
 * computer's aim from the same marks, drawExtras and paintScene render them, and saveState and
 * loadState write and read them in one fixed order.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.util.MultiLingual;

/**
 * Mark index i refers to segments[i] throughout, and the opponent is always reached as
 * currentPlayer ^ 1, so only players 0 and 1 have mark rows.
 */
public final class CricketGame extends BaseDarts
{
    /**
     * Board number for each mark column, scanned from 20 down; index 6 is the bull, worth 25
     * points per extra mark.
     */
    public static final int[] segments = {20, 19, 18, 17, 16, 15, 25};
    /**
     * Marks per player and number; onLanding cuts any entry above 3 back to 3, so 3 means the
     * number is closed.
     */
    int[][] marks = new int[2][7];
    /**
     * 0 after an ordinary landing and 1 once isWinner holds; updateFrame chooses its action from
     * it.
     */
    private int phase;

    public final void beginPlayerTurn(int firstPlayer, int index)
    {
        // updateFrame ends a visit when dartCount reaches this value, giving each player three
        // darts.
        defaultTurns = 3;
        super.beginPlayerTurn(firstPlayer, index);

        // The index parameter is reused as the loop counter, so its passed value only reaches the
        // superclass call; every player's score, marks and dartAngles restart at zero.
        for (index = 0; index < playerCount; ++index)
        {
            playerScores[index] = 0;
            for (int i = 0; i < marks[index].length; ++i)
            {
                marks[index][i] = 0;
            }

            dartAngles[index] = 0;
        }

    }

    public final void drawLandedDarts(Graphics g, int x, int y)
    {
        super.drawDartMarkers(g, x, y);
    }

    /**
     * True when either player has closed all seven numbers and has at least the opponent's score,
     * so a tie counts here, unlike in getWinner.
     */
    private boolean isWinner()
    {
        int closed = 0;
        int i = 0;
        for (; i < marks[0].length; ++i)
        {
            closed += marks[0][i] >= 3 ? 1 : 0;
        }
        if (closed == 7 && playerScores[0] >= playerScores[1])
        {
            return true;
        }
        closed = 0;
        for (i = 0; i < marks[1].length; ++i)
        {
            closed += marks[1][i] >= 3 ? 1 : 0;
        }
        if (closed == 7 && playerScores[1] >= playerScores[0])
        {
            return true;
        }
        return false;
    }

    protected final void onLanding()
    {
        // scoreDart turns the landing offset into the dart's point value, and dartResults for this
        // dart tells which ring that value belongs to.
        dartDistances[dartCount] = scoreDart(dartOffset);
        int hits = -1;
        int segment = -1;
        // results 0 and 1 are the double and single bull
        if (dartResults[dartCount] == 0)
        {
            segment = 6;
            hits = 2;
        }
        else if (dartResults[dartCount] == 1)
        {
            segment = 6;
            hits = 1;
        }
        else if (dartDistances[dartCount] > 0)
        {
            // Result 5 halves the value and counts two marks, result 3 divides by three and counts
            // three, and any other counts one; a value of 54 with result 3 gives number 18 and
            // three marks.
            int number;
            if (dartResults[dartCount] == 5)
            {
                number = dartDistances[dartCount] / 2;
                hits = 2;
            }
            else if (dartResults[dartCount] == 3)
            {
                number = dartDistances[dartCount] / 3;
                hits = 3;

            }
            else
            {
                number = dartDistances[dartCount];
                hits = 1;
            }
            // Numbers 15 to 20 map to indices 5 down to 0, so 18 gives 2; numbers below 15 leave
            // segment at -1 and the dart marks nothing.
            if (20 - number < 6) { segment = 20 - number; }
        }
        if (segment != -1)
        {
            marks[currentPlayer][segment] += hits;
            // Example: two marks on 20 plus a triple makes 5, so the 2 extra marks score 40 if the
            // opponent has fewer than 3 there, and the entry drops back to 3.
            if (marks[currentPlayer][segment] - 3 > 0)
            {
                // marks beyond three score points while the opponent has not closed the number
                hits = marks[currentPlayer][segment] - 3;
                if (marks[currentPlayer ^ 1][segment] < 3)
                {
                    playerScores[currentPlayer] += hits * segments[segment];
                }

                marks[currentPlayer][segment] -= hits;
            }
        }
        // A winning dart skips the dartCount increment, and phase 1 makes updateFrame end the game
        // instead of continuing the visit.
        if (isWinner()) { phase = 1; }
        else
        {
            ++dartCount;
            phase = 0;
        }
        // Same threshold updateFrame waits for in stateTime before acting on phase.
        stateDuration = 65536;
        super.onLanding();
    }

    public final boolean isTurnComplete()
    {
        // Always false, so ending a visit is left to updateFrame's dartCount check.
        return false;
    }

    public final void updateFrame()
    {
        if (phase == 0)
        {
            if (stateTime > 65536)
            {
                // The player changes only after defaultTurns darts; otherwise only setState(0)
                // runs and currentPlayer is kept.
                if (dartCount == defaultTurns)
                {
                    // move on to the next player, wrapping around
                    ++currentPlayer;
                    // The two loops add or subtract playerCount until currentPlayer lies in 0 to
                    // playerCount-1; with two players, 1 + 1 = 2 becomes 0.
                    for (; currentPlayer < 0; currentPlayer += playerCount - 1 - 0 + 1)
                    {
                        ;
                    }
                    for (; currentPlayer > playerCount - 1; currentPlayer -= playerCount - 1 - 0 + 1)
                    {
                        ;
                    }
                    // Shown only when isComputerControlled returns true, built from two localized
                    // strings around the one-based player number.
                    if (isComputerControlled()) GameScreen.showMessage(new StringBuffer().append("").append(MultiLingual.get(114)).append(" ").append(currentPlayer + 1).append(" ").append(MultiLingual.get(115)).append("").toString(), true, 131072, 0);
                }
                setState(0);
                return;
            }
        }
        else if (phase == 1)
        {
            // After the same delay, a won game moves to state 5.
            if (stateTime > 65536) setState(5);
        }
    }

    /**
     * Sets the computer's aim in lastScore and lastMultiplier. When the opponent is level or
     * ahead, it takes the first number the opponent closed but this player has not, and the first
     * this player closed but the opponent has not, and keeps the larger; opponent closed on 19 and
     * this player on 20 gives 20.
     */
    protected final void computeDartPosition()
    {
        lastScore = 0;
        int opponentTarget;
        if (playerScores[currentPlayer ^ 1] >= playerScores[currentPlayer])
        {
            opponentTarget = 0;
            int i;
            for (i = 0; i < marks[0].length; ++i)
            {
                if (marks[currentPlayer ^ 1][i] >= 3 && marks[currentPlayer][i] < 3)
                {
                    opponentTarget = segments[i];
                    break;
                }
            }
            i = 0;
            for (int j = 0; j < marks[0].length; ++j)
            {
                if (marks[currentPlayer][j] >= 3 && marks[currentPlayer ^ 1][j] < 3)
                {
                    i = segments[j];
                    break;
                }
            }
            lastScore = opponentTarget > i ? opponentTarget : i;
        }
        // Fallback when this player leads, or when neither search found a number: the first number
        // this player has not closed, scanning 20 down to the bull; if all seven are closed
        // lastScore stays 0.
        if (lastScore == 0)
        {
            for (opponentTarget = 0; opponentTarget < marks[0].length; ++opponentTarget)
            {
                if (marks[currentPlayer][opponentTarget] < 3)
                {
                    lastScore = segments[opponentTarget]; break;
                }
            }
        }
        // Every aim uses multiplier 3, including the bull.
        lastMultiplier = 3;
    }

    /**
     * A player with all seven closed wins here only with a strictly higher score; otherwise the
     * higher score wins, and equal scores return currentPlayer.
     */
    public final int getWinner()
    {
        int closed = 0;
        int i = 0;
        for (; i < marks[0].length; ++i)
        {
            closed += marks[0][i] >= 3 ? 1 : 0;
        }
        if (closed == 7 && playerScores[0] > playerScores[1]) { return 0; }
        closed = 0;
        for (i = 0; i < marks[1].length; ++i)
        {
            closed += marks[1][i] >= 3 ? 1 : 0;
        }
        if (closed == 7 && playerScores[1] > playerScores[0]) { return 1; }
        if (playerScores[1] > playerScores[0]) { return 1; }
        return playerScores[0] > playerScores[1] ? 0 : currentPlayer;
    }

    /**
     * Closes every number for the given player and clears all marks of every other player; scores
     * are left unchanged.
     */
    public final void setMode(int player)
    {
        for (int p = 0; p < playerCount; ++p)
        {
            int i;
            if (p != player)
            {
                for (i = 0; i < marks[p].length; ++i)
                {
                    marks[p][i] = 0;
                }
            }
            else
            {
                for (i = 0; i < marks[p].length; ++i)
                {
                    marks[p][i] = 3;
                }
            }
        }
    }

    /**
     * For each number nothing is drawn once both players have closed it. Open for both: a centre
     * draw in one color plus four one-pixel offset draws in another. Open only for the current
     * player: all five in one color. Closed only by the current player: a single draw.
     */
    public final void drawExtras(Graphics g, int x, int y)
    {
        for (int i = 0; i < marks[0].length; ++i)
        {
            if (marks[currentPlayer][i] < 3)
            {
                if (marks[currentPlayer ^ 1][i] < 3)
                {
                    drawHitMarker(g, x, y, 16776960, segments[i], 1);
                    drawHitMarker(g, x + 1, y, 13421772, segments[i], 1);
                    drawHitMarker(g, x - 1, y, 13421772, segments[i], 1);
                    drawHitMarker(g, x, y + 1, 13421772, segments[i], 1);
                    drawHitMarker(g, x, y - 1, 13421772, segments[i], 1);
                }
                else
                {
                    drawHitMarker(g, x, y, 16711680, segments[i], 1);
                    drawHitMarker(g, x + 1, y, 16711680, segments[i], 1);
                    drawHitMarker(g, x - 1, y, 16711680, segments[i], 1);
                    drawHitMarker(g, x, y + 1, 16711680, segments[i], 1);
                    drawHitMarker(g, x, y - 1, 16711680, segments[i], 1);
                }
            }
            else if (marks[currentPlayer ^ 1][i] < 3)
            {
                drawHitMarker(g, x, y, '\uff00', segments[i], 1);
            }
        }
    }

    /**
     * Lays out a scoreboard: a name column sized for a fixed sample name, a divider, then one
     * column per number and a points column as wide as the wider of "Pts" and "501", with 2 pixels
     * before each column and after the last.
     */
    public final void paintScene(Graphics g)
    {
        int nameTextOffset = (GameScreen.buttonSprite.getHeight2(0) - LayoutFonts.smallFont.getHeight()) / 2;
        int cursorOffset = (GameScreen.buttonSprite.getHeight2(0) - 7) / 2;
        // name column: cursor space, the widest expected name and a margin
        int nameWidth = 6 + LayoutFonts.smallFont.stringWidth("Barneveld") + 7;
        short dividerWidth = GameScreen.frameSprite.getWidth2(0);
        short width20 = MainMenuScreen.hudFont.stringWidth("20");
        short width19 = MainMenuScreen.hudFont.stringWidth("19");
        short width18 = MainMenuScreen.hudFont.stringWidth("18");
        short width17 = MainMenuScreen.hudFont.stringWidth("17");
        short width16 = MainMenuScreen.hudFont.stringWidth("16");
        short width15 = MainMenuScreen.hudFont.stringWidth("15");
        short widthBull = MainMenuScreen.hudFont.stringWidth("B");
        short widthPoints = MainMenuScreen.hudFont.stringWidth("Pts") > MainMenuScreen.hudFont.stringWidth("501") ? MainMenuScreen.hudFont.stringWidth("Pts") : MainMenuScreen.hudFont.stringWidth("501");

        int columnsWidth = 2 + width20 + 2 + width19 + 2 + width18 + 2 + width17 + 2 + width16 + 2 + width15 + 2 + widthBull + 2 + widthPoints + 2;

        int totalWidth = nameWidth + dividerWidth + columnsWidth;

        short top = GameScreen.activeRect.y;

        GameScreen.tileFill(g, GameScreen.iconSprite, 0, 0, top, totalWidth, GameScreen.iconSprite.getHeight2(0), 0);
        // Labels are centred vertically in the header tile, and the 2 added to x matches the gap
        // each row adds before its first column.
        int headerY = top + (GameScreen.iconSprite.getHeight2(0) - LayoutFonts.smallFont.getHeight()) / 2;

        int x = 0 + nameWidth + 2 + dividerWidth;
        LayoutFonts.smallFont.drawString(g, "20", x, headerY, BaseDarts.labelFont);
        x += 2 + width20;
        LayoutFonts.smallFont.drawString(g, "19", x, headerY, BaseDarts.labelFont);
        x += 2 + width19;
        LayoutFonts.smallFont.drawString(g, "18", x, headerY, BaseDarts.labelFont);
        x += 2 + width18;
        LayoutFonts.smallFont.drawString(g, "17", x, headerY, BaseDarts.labelFont);
        x += 2 + width17;
        LayoutFonts.smallFont.drawString(g, "16", x, headerY, BaseDarts.labelFont);
        x += 2 + width16;
        LayoutFonts.smallFont.drawString(g, "15", x, headerY, BaseDarts.labelFont);
        x += 2 + width15;
        LayoutFonts.smallFont.drawString(g, "B", x, headerY, BaseDarts.labelFont);
        x += 2 + widthBull;
        LayoutFonts.smallFont.drawString(g, "Pts", x + (widthPoints - LayoutFonts.smallFont.stringWidth("Pts")) / 2, headerY, BaseDarts.labelFont);

        // Rows start below the header and advance one buttonSprite height per player.
        int rowY = top + GameScreen.iconSprite.getHeight2(0);

        String text;
        short textWidth;
        for (int player = 0; player < playerCount; ++player)
        {
            GameScreen.tileFill(g, GameScreen.buttonSprite, 0, 0, rowY, nameWidth, GameScreen.buttonSprite.getHeight2(0), 10263708);
            LayoutFonts.smallFont.drawString(g, GameScreen.playerNames[GameScreen.indices[player]], 2, rowY + nameTextOffset, BaseDarts.labelFont);
            GameScreen.tileFill(g, GameScreen.frameSprite, 0, 0 + nameWidth, rowY, dividerWidth, GameScreen.frameSprite.getHeight2(0), 0);
            GameScreen.tileFill(g, GameScreen.cursorSprite, 0, 0 + nameWidth + dividerWidth, rowY, columnsWidth, GameScreen.cursorSprite.getHeight2(0), 2701162);
            x = 0 + nameWidth + dividerWidth;
            x += 2;
            text = new StringBuffer().append("").append(marks[player][0]).toString();
            textWidth = LayoutFonts.smallFont.stringWidth(text);
            // Each count is centred in its column by half the difference between column width and
            // text width.
            LayoutFonts.smallFont.drawString(g, text, x + (width20 - textWidth) / 2, rowY + nameTextOffset, BaseDarts.labelFont);
            x += 2 + width20;
            text = new StringBuffer().append("").append(marks[player][1]).toString();
            textWidth = LayoutFonts.smallFont.stringWidth(text);
            LayoutFonts.smallFont.drawString(g, text, x + (width19 - textWidth) / 2, rowY + nameTextOffset, BaseDarts.labelFont);
            x += 2 + width19;
            text = new StringBuffer().append("").append(marks[player][2]).toString();
            textWidth = LayoutFonts.smallFont.stringWidth(text);
            LayoutFonts.smallFont.drawString(g, text, x + (width18 - textWidth) / 2, rowY + nameTextOffset, BaseDarts.labelFont);
            x += 2 + width18;
            text = new StringBuffer().append("").append(marks[player][3]).toString();
            textWidth = LayoutFonts.smallFont.stringWidth(text);
            LayoutFonts.smallFont.drawString(g, text, x + (width17 - textWidth) / 2, rowY + nameTextOffset, BaseDarts.labelFont);
            x += 2 + width17;
            text = new StringBuffer().append("").append(marks[player][4]).toString();
            textWidth = LayoutFonts.smallFont.stringWidth(text);
            LayoutFonts.smallFont.drawString(g, text, x + (width16 - textWidth) / 2, rowY + nameTextOffset, BaseDarts.labelFont);
            x += 2 + width16;
            text = new StringBuffer().append("").append(marks[player][5]).toString();
            textWidth = LayoutFonts.smallFont.stringWidth(text);
            LayoutFonts.smallFont.drawString(g, text, x + (width15 - textWidth) / 2, rowY + nameTextOffset, BaseDarts.labelFont);
            x += 2 + width15;
            text = new StringBuffer().append("").append(marks[player][6]).toString();
            textWidth = LayoutFonts.smallFont.stringWidth(text);
            LayoutFonts.smallFont.drawString(g, text, x + (widthBull - textWidth) / 2, rowY + nameTextOffset, BaseDarts.labelFont);
            x += 2 + widthBull;
            text = new StringBuffer().append("").append(playerScores[player]).toString();
            textWidth = LayoutFonts.smallFont.stringWidth(text);
            LayoutFonts.smallFont.drawString(g, text, x + (widthPoints - textWidth) / 2, rowY + nameTextOffset, BaseDarts.labelFont);
            if (currentPlayer == player)
            {
                // turn cursor left of the name column's right edge
                int cursorX = 0 + nameWidth - 9;
                // The 7-pixel box starting at nameWidth - 9 ends 2 pixels short of the divider and
                // is centred in the row height by cursorOffset.
                int cursorY = rowY + cursorOffset;
                g.setColor(0xFFFFFF);
                g.fillRect(cursorX, cursorY, 7, 7);
                g.setColor(0);
                g.drawRect(cursorX, cursorY, 7, 7);
            }
            rowY += GameScreen.buttonSprite.getHeight2(0);
        }
    }

    protected final void saveState(DataOutputStream stream) throws IOException
    {
        // With more than two players nothing at all is written; otherwise the superclass state is
        // followed by the marks interleaved per number, player 0 before player 1.
        if (playerCount > 2) { return; }
        super.saveState(stream);
        for (int i = 0; i < marks[0].length; ++i)
        {
            stream.writeInt(marks[0][i]);
            stream.writeInt(marks[1][i]);
        }
    }

    protected final void loadState(DataInputStream stream) throws IOException
    {
        // Reads back in the order saveState writes: superclass state, then player 0 and player 1
        // marks for each number in turn.
        super.loadState(stream);
        for (int i = 0; i < marks[0].length; ++i)
        {
            marks[0][i] = stream.readInt();
            marks[1][i] = stream.readInt();
        }
    }
}
