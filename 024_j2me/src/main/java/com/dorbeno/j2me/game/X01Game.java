package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.dorbeno.j2me.lib.display.DisplayUtil;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.ui.widget.GameFonts;

import javax.microedition.lcdui.Graphics;

/**
 * Executes the x01 game (301, 501, 701)
 */
public final class X01Game extends BaseDarts {

    // current state (0 = turn in progress, 1 = leg won)
    private int turnState;

    // id of the last shown message (bust, 180, nine darter)
    private int messageId;

    /**
     * Sets up an x01 leg. The start score depends on the selected game, 301 for index 6, 701 for
     * index 7 and 501 otherwise. It must be set after super.startMatch, which sizes and
     * initialises the per-player arrays.
     */
    public final void startMatch(int players, int difficulty) {
        int start = 501;

        if (MainMenuScreen.gameIndex == 6) {
            start = 301;
        }

        if (MainMenuScreen.gameIndex == 7) {
            start = 701;
        }

        dartsPerTurn = 3;
        super.startMatch(players, difficulty);

        for (int i = 0; i < gameMode; i++) {
            playerScores[i] = start;
            // Seeds the previous-turn total used by the handicap update, so the first turn is
            // compared against 90.
            playerSets[i] = 90;
            playerHandicaps[i] = 0;
            playerStatus[i] = 0; // darts thrown
        }

        turnState = 0;
    }

    /**
     * Finds the checkout table entry matching the player's remaining score,
     * as long as it can be finished with the darts left in this turn.
     *
     * @return index into the checkout table in {@link GameScreen}, or -1
     */
    private int getProgress() {
        // The score still needed once this turn's darts so far are counted. For example, 501 with
        // 140 pending gives 361, which no checkout entry matches, so -1 is returned.
        int matchValue = playerScores[currentPlayer] - pendingScore;
        int found = -1;

        // first find the entry matching the remaining score
        for (int i = 0; i < GameScreen.checkoutTotals.length; i++) {
            // `&` will load unsigned byte
            int value = GameScreen.checkoutTotals[i] & 0xff;

            if (value == matchValue) {
                found = i;
                break;
            }
        }

        // .. only usable if enough darts are left
        if (found != -1 && GameScreen.checkoutDartCounts[found] <= 3 - dartsThrown) {
            return found;
        }

        return -1;
    }

    /**
     * Returns the multiplier a checkout dart value implies: 1, 2 or 3, or 0 when none fits (25 or
     * 50). Values up to 20 are singles unless this is the last dart and the value is even. Larger
     * values try double first, then treble, so 40 gives 2, 57 gives 3, and 24 gives 2 since 12 is
     * at most 20.
     */
    private static int multiplierFor(int value, boolean lastDart) {

        int divideByTwo = value / 2;
        int divideByThree = value / 3;
        int multi = 0;

        // .. the last dart of a checkout must be a double
        if (value <= 20) {
            boolean requireDouble = lastDart && (value == (divideByTwo << 1));

            // .. dart must be single
            if (!requireDouble) {
                multi = 1;
            } else {
                multi = 2;  // .. dart must be double
            }

        // .. value at this position is Double
        } else if ((value == (divideByTwo << 1)) && divideByTwo <= 20) {
            multi = 2;
            // .. value at this position is Treble
        } else if ((value == divideByThree * 3) && divideByThree <= 20) {
            multi = 3;
        }

        return multi;
    }

    protected final void beginAiming() {
        super.beginAiming();
        // reset pending score on the first dart of a turn
        if (dartsThrown == 0) {
            // pendingScore holds the whole turn's total until the turn is banked in updateState,
            // so it is only cleared before the first dart.
            pendingScore = 0; // score from throwing all darts
        }

        // show the checkout hint
        applyBust();
    }

    /**
     * Builds the checkout hint, such as " T20 T20 D20" for 160, and shows it only when no other
     * message is up and hints are enabled. It is called every paint, so the isMessageActive check
     * stops it from stacking messages.
     */
    private void applyBust() {
        // convert checkout table entry to text and display message
        int tableIndex = getProgress();

        if (tableIndex != -1) {
            String scoreStr = "";
            // number of darts in this checkout
            int size = GameScreen.checkoutDartCounts[tableIndex];

            for (int i = 0; i < size; i++) {
                boolean last = i == (size - 1);
                scoreStr += " ";

                int score = GameScreen.checkoutDarts[i][tableIndex];
                // convert integer to multiplier
                int multi = multiplierFor(score, last);

                // save text (Single)
                if (multi == 1) {
                    scoreStr += "S" + score;
                // save text (Double)
                } else if (multi == 2) {
                    // Doubles and trebles print the segment number, so a table value of 36 shown
                    // as a double reads "D18".
                    scoreStr += "D" + score / 2;
                // save text (Treble)
                } else if (multi == 3) {
                    scoreStr += "T" + score / 3;
                } else if (score == 25) {
                    scoreStr += "Outer Bull";
                } else {
                    scoreStr += "Bull";
                }
            }

            if (!GameScreen.isMessageActive() && GameApp.instance.isHintEnabled()) {
                GameScreen.showMessage(scoreStr, true, 524288, 1);
            }
        }
    }

    protected final void onTurnEnd() {
        // Scores the dart at targetPos and adds it to the turn total. playerStatus counts every
        // dart thrown this leg for the nine-darter check.
        dartValues[dartsThrown] = scoreAt(targetPos);
        pendingScore += dartValues[dartsThrown];
        playerStatus[currentPlayer]++;

        messageId = -1;

        // #1 Check for bust:
        if ((playerScores[currentPlayer] == pendingScore &&
                dartMultipliers[dartsThrown] != 0 && dartMultipliers[dartsThrown] != 5) // .. finished with a dart that may not finish
                || (playerScores[currentPlayer] - pendingScore) == 1 // .. cannot leave 1
                || playerScores[currentPlayer] - pendingScore < 0) {
            messageId = GameScreen.showMessage("BUST!", false, 98304, 1);

            // copy the last dart into the remaining slots of this turn
            for (int i = dartsThrown + 1; i < dartsPerTurn; i++) {
                dartPositions[i][0] = dartPositions[i - 1][0];
                dartPositions[i][1] = dartPositions[i - 1][1];
                dartFrames[i] = dartFrames[i - 1];
            }

            pendingScore = 0;
            // Forcing dartsThrown to 2 means the increment below makes it 3, which ends the turn
            // at once.
            dartsThrown = 2;
            dartsLeft = 0;
        }

        // #2 Check if winning shot
        if (playerScores[currentPlayer] == pendingScore) {
            playerScores[currentPlayer] = 0;
            turnState = 1;
            stateTimeLimit = 65536;

            // .. player hit a nine darter!
            if ((playerStatus[currentPlayer] == 9) && (MainMenuScreen.gameIndex == 0
                    || MainMenuScreen.gameIndex == 1)) {

                maxScoreFlag = true;
                stateTimeLimit = 524288;
                messageId = GameScreen.showMessage("NINE\nDARTER!", false, stateTimeLimit, 1);
                return;
            }
            // #3 Otherwise increase throw count
        } else {
            dartsThrown++;

            // 180 is checked before the end-of-turn call so the longer message time replaces the
            // normal pause.
            if (pendingScore == 180) {
                maxScoreFlag = true;
                messageId = GameScreen.showMessage("180! 180! 180!", false, 196608, 1);
                stateTimeLimit = 524288;
            } else {
                stateTimeLimit = 65536;

                if (dartsThrown >= dartsPerTurn) {
                    GameScreen.onTurnComplete();
                }
            }

            turnState = 0;
        }
    }

    /**
     * Turn flow: wait for any 180 or nine-darter message and the BUST message, then the pause
     * timer. Only after three darts is the turn banked and the player rotated.
     */
    public final void updateState() {
        if (turnState == 0) {
            // #1 Wait for 9 darter message to finish
            if (playerStatus[currentPlayer] == 9
                    && maxScoreFlag && stateTimer > stateTimeLimit) {
                maxScoreFlag = false;
                BaseDarts.messageStep = -1;
            }

            // #1 Wait for 180 message to finish
            if (pendingScore == 180 && maxScoreFlag && stateTimer > stateTimeLimit) {
                maxScoreFlag = false;
                BaseDarts.messageStep = -1;
            }

            // #2 Wait for the message ("BUST!") to finish
            if (!GameScreen.isMessageDone(messageId)) {
                return;
            }

            // #3 Wait for in-between timer
            if (stateTimer <= stateTimeLimit) {
                return;
            }

            if (dartsThrown == dartsPerTurn) {
                // #1 Update the handicap from the change in turn total
                int diff = (pendingScore - playerSets[currentPlayer]);

                // convert to 16.16 fixed point
                if (diff < 0) {
                    // Negative values are shifted as their magnitude so the sign is kept.
                    diff = -((-diff) << 16);
                } else {
                    diff <<= 16;
                }

                diff = FixedMath.divide(diff, 16777216);
                playerHandicaps[currentPlayer] += diff;

                // bound values in range 0-1
                playerHandicaps[currentPlayer] = FixedMath.clamp(playerHandicaps[currentPlayer], 0, 65536);

                // .. save total forward for handicap calculation
                playerSets[currentPlayer] = pendingScore;

                // #2 Deduct score from player running total
                playerScores[currentPlayer] -= pendingScore;

                // #3 Advance to next player
                currentPlayer++;

                // wrap index value if out of range
                while (currentPlayer < 0) {
                    currentPlayer += gameMode - 1 + 1;
                }
                while (currentPlayer > gameMode - 1) {
                    currentPlayer -= gameMode - 1 + 1;
                }

                // #4 Show message for next player
                if (isComputerTurn()) {
                    GameScreen.showMessage("PLAYER " + (currentPlayer + 1) + " TO THROW!", true, 131072, 0);
                }

                GameScreen.onTurnComplete();
            }

            setState(0);
            return;
        } else if (turnState == 1 && stateTimer > stateTimeLimit) {
            maxScoreFlag = false;
            setState(5);
        }
    }

    /**
     * Picks the computer's aim point. It follows the checkout table's first dart when a checkout
     * fits, otherwise a simple setup rule.
     */
    protected final void onAimStart() {
        int tableIndex = getProgress();

        // get value from table
        if (tableIndex != -1) {
            // .. value is a bull
            if (GameScreen.checkoutDarts[0][tableIndex] == 25
                    || GameScreen.checkoutDarts[0][tableIndex] == 50) {
                hitScore = GameScreen.checkoutDarts[0][tableIndex];
                hitMultiplier = 1;
            } else {
                // .. value requires S, D or T
                boolean requireDouble = GameScreen.checkoutDartCounts[tableIndex] == 1;
                // Bulls are handled above, so multi is never 0 here when the table holds valid
                // values, and the division by multi needs that.
                int multi = multiplierFor(GameScreen.checkoutDarts[0][tableIndex], requireDouble);

                hitMultiplier = multi;

                hitScore = GameScreen.checkoutDarts[0][tableIndex] / multi;
            }
        } else {
            int remainingScore = (playerScores[currentPlayer] - pendingScore);
            // ** PATH 0
            if (remainingScore > 61) {
                hitScore = 20;
                hitMultiplier = 3;
                return;

                // ** PATH 1
            } else if (remainingScore == 50) {
                hitScore = 50;
                hitMultiplier = 0;
                return;

                // ** PATH 2
                // .. but value cannot be greater than 40 (e.g. 100)
            } else if (((remainingScore & 1) == 0) && remainingScore <= 40) {
                hitScore = (remainingScore >> 1);
                hitMultiplier = 2;
                return;

                // ** PATH 3
            } else {
                // Tries to leave 2 for a D1 finish, for example 59 gives 57, aimed as T19.
                int doubledRemaining = remainingScore - 2;

                if (doubledRemaining == 25) {
                    hitScore = 25;
                    hitMultiplier = 0;
                    return;
                }

                // find the largest treble that fits
                int trebles = 0;

                // Largest treble not above the target. The target value can exceed 20 here, and it
                // is used as given.
                while ((trebles + 1) * 3 <= doubledRemaining) {
                    trebles++;
                }

                if (trebles != 0) {
                    // .. the rest after the treble must be even
                    if (((doubledRemaining - (trebles * 3)) & 1) == 0) {
                        hitScore = trebles;
                        hitMultiplier = 3;
                        return;
                    } else if (trebles > 1) {
                        hitScore = trebles - 1;
                        hitMultiplier = 3;
                        return;
                    }
                }

                int doubles = 0;

                while (((doubles + 1) << 1) <= doubledRemaining) {
                    doubles++;
                }

                if (doubles != 0) {
                    // .. the rest after the double must be even
                    if (((doubledRemaining - (doubles << 1)) & 1) == 0) {
                        hitMultiplier = 2;
                        hitScore = doubles;
                        return;
                    }
                }

                int singles = 0;

                // Ends with singles equal to doubledRemaining, or 0 when that is negative.
                while (singles + 1 <= (doubledRemaining)) {
                    singles++;
                }

                hitScore = singles;
                hitMultiplier = 1;
            }
        }
    }

    /**
     * Index of the first player at zero, or -1 while the leg is still being played.
     */
    public final int getNextState() {
        // find the player who has finished
        for (int i = 0; i < gameMode; i++) {
            if (playerScores[i] == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Debug-style shortcut: makes player 0 the winner and resets everyone else to 501.
     */
    public final void handleKeyPress(int type) {
        // #1 Shortcut player score to the end of match
        for (int i = 0; i < gameMode; i++) {
            if (i != 0) {
                playerScores[i] = 501;
            } else {
                playerScores[i] = 0;
            }
        }
    }

    public final void paintOverlay(Graphics g) {
        // show the checkout hint
        applyBust();

        String myCaption = "Legs";
        // position and size for row element on player row
        int textYPadding = (GameScreen.nameRowPanel.getFrameHeight(0) - GameFonts.smallFont.getHeight()) / 2;
        short rowHeight = GameScreen.nameRowPanel.getFrameHeight(0);

        // spacing between items
        int padding = FixedMath.abs(textYPadding) * 5;

        // calculate size
        int myWidth = padding * 3 + GameFonts.smallFont.stringWidth("Barneveld") + 4; // value of widest possible value for name
        int centerYPadding = (GameScreen.nameRowPanel.getFrameHeight(0) - 4) / 2;

        int dividerWidth = GameScreen.dividerPanel.getFrameWidth(0);
        int captionWidth = GameFonts.smallFont.stringWidth(myCaption);
        dividerWidth -= 3;
        int scoreWidth = GameFonts.smallFont.stringWidth("501X");
        int dartsTotalWidth = padding * 3 + captionWidth + scoreWidth;
        int totalWidth = myWidth + dividerWidth + dartsTotalWidth;

        // find position, aligned to the right screen edge
        int posX = DisplayUtil.screenWidth - totalWidth;
        int posY = GameScreen.hudArea.y;

        // find number of players for this match
        gameMode = MainMenuScreen.selectedPlayers;

        // .. at least two rows are drawn
        if (gameMode == 1) {
            gameMode = 2;
        }

        // draw header row
        GameScreen.drawPanel(g, GameScreen.headerPanel, 0, posX, posY, totalWidth, GameScreen.headerPanel.getFrameHeight(0)); // title outline

        // draw caption
        int totY = posY + (GameScreen.headerPanel.getFrameHeight(0) - GameFonts.smallFont.getHeight()) / 2;
        int totX = posX + myWidth + dividerWidth + padding;

        GameFonts.smallFont.drawString(g, myCaption, totX, totY, p_textStyle);
        // move to the first player row
        posY += GameScreen.headerPanel.getFrameHeight(0);

        // draw each player row
        for (int i = 0; i < gameMode; i++) {
            // name outline
            GameScreen.drawPanel(g, GameScreen.nameRowPanel, 0, posX, posY, myWidth, GameScreen.nameRowPanel.getFrameHeight(0));

            // draw player name
            GameFonts.smallFont.drawString(g, GameScreen.characterNames[GameScreen.selectedCharacters[i]], posX + padding, posY + textYPadding, p_textStyle);

            // divider
            GameScreen.drawPanel(g, GameScreen.dividerPanel, 0, posX + myWidth, posY, dividerWidth, GameScreen.dividerPanel.getFrameHeight(0));
            // legs and score outline
            GameScreen.drawPanel(g, GameScreen.scoreRowPanel, 0, posX + myWidth + dividerWidth, posY, dartsTotalWidth, GameScreen.scoreRowPanel.getFrameHeight(0));

            String name = "" + GameScreen.legsWon[i];
            int nX = totX + (captionWidth - GameFonts.smallFont.stringWidth(name)) / 2;

            // draw legs won
            if (GameScreen.screenMode != 1) {
                GameFonts.smallFont.drawString(g, name, nX, posY + textYPadding, p_textStyle);
            }

            // draw remaining score
            String remaining = "" + (gameState != 5 ? this.playerScores[i] : 0);
            int pointsX = posX + myWidth + dividerWidth + (padding << 1) + captionWidth + (scoreWidth - GameFonts.smallFont.stringWidth(remaining)) / 2;

            if (GameScreen.screenMode != 1) {
                GameFonts.smallFont.drawString(g, remaining, pointsX, posY + textYPadding, p_textStyle);
            }

            // draw team selection
            if (GameScreen.screenMode == 1) {
                // draw highlighted entry
                if (GameApp.instance.game.currentPlayer == i) {
                    int markerRadius = 4;
                    int qMarkerX = posX + myWidth - (padding + markerRadius);
                    int qMarkerY = posY + centerYPadding;
                    g.setColor(0xffffff);
                    g.fillRect(qMarkerX, qMarkerY, markerRadius, markerRadius); // box
                    g.setColor(0x000000);
                    g.drawRect(qMarkerX, qMarkerY, markerRadius, markerRadius); // box
                }
            } else {
                // current player cursor
                if (currentPlayer == i) {
                    int markerRadius = 4;
                    int qMarkerX = posX + myWidth - (padding + markerRadius);
                    int qMarkerY = posY + centerYPadding;
                    g.setColor(0xffffff);
                    g.fillRect(qMarkerX, qMarkerY, markerRadius, markerRadius); // box
                    g.setColor(0x000000);
                    g.drawRect(qMarkerX, qMarkerY, markerRadius, markerRadius); // box
                }
            }

            posY += rowHeight;
        }

        // draw only if not completed game
        if (gameState != 5) {
            // draw the score of the current turn
            String sinfo = "" + pendingScore;
            // Centres the turn total in the area left of the score table.
            int infoX = (posX - GameFonts.largeFont.stringWidth(sinfo)) >> 1;
            int infoY = (GameScreen.hudArea.height - GameFonts.largeFont.getHeight()) >> 1;

            if (GameScreen.screenMode != 1) {
                GameFonts.largeFont.drawString(g, sinfo, infoX, GameScreen.hudArea.y + infoY, p_textStyle);
            }
        }
    }

    public final boolean isThrowReady() {
        return false;
    }

    /**
     * Nothing is written for more than two players, and loadState makes the same check, so save
     * and load must stay in step on the field order: pendingScore, the base state, then darts per
     * player.
     */
    protected final void saveState(DataOutputStream dataOutputStream) throws IOException {
        if (gameMode > 2) {
            return;
        }

        dataOutputStream.writeInt(pendingScore);
        super.saveState(dataOutputStream);

        for (int i = 0; i < gameMode; i++) {
            dataOutputStream.writeInt(playerStatus[i]);
        }
    }

    protected final void loadState(DataInputStream dataInputStream) throws IOException {
        if (gameMode > 2) {
            return;
        }

        pendingScore = dataInputStream.readInt();
        super.loadState(dataInputStream);

        for (int i = 0; i < gameMode; i++) {
            playerStatus[i] = dataInputStream.readInt();
        }
    }
}
