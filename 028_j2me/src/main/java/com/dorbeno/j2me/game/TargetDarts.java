package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.dorbeno.j2me.lib.gfx.GameCanvas;
import com.dorbeno.j2me.lib.gui.layout.TextFont;
import com.dorbeno.j2me.lib.util.StringCodes;

import javax.microedition.lcdui.Graphics;

// Darts mode in which each player has to hit the numbers in order, from 1 up to 20,
// and then the bull to finish.
public final class TargetDarts extends BaseDarts {
    // 0 = play goes on, 1 = the current player has finished
    private int phase2 = 0;

    // set default throw and input properties for target darts
    public final void startGame(int throwTimeout, int throwPower) {
        maxThrows = 3;
        super.startGame(throwTimeout, throwPower);

        for (int i = 0; i < numPlayers; i++) {
            // remainingScore holds each player's current target here. It starts at 1, becomes 50
            // for the bull, and goes above 50 once the player has finished.
            remainingScore[i] = 1;
            hitCount[i] = 0;
        }
    }

    protected final void onTurnEnd() {
        // score the dart and advance the player's target when it was hit
        computeScore(targetPosition);

        dartScores[dartsThrown] =
                scoreResult;

        // track if player matched their current target
        if (dartScores[dartsThrown] == remainingScore
                [currentPlayer]) {
            if (remainingScore[currentPlayer] < 50) {
                // The target moves on by the multiplier, so a treble on 5 makes the next target 8.
                remainingScore[currentPlayer] +=
                        multiplierResult;

                // past 20 the target becomes the bull
                if (remainingScore[currentPlayer] > 20) {
                    remainingScore[currentPlayer] =
                            50;
                }
            } // hitting the bull finishes
            else {
                // Any value above 50 means finished; isRoundOver, getStartScore and onIdle all
                // test for > 50.
                remainingScore[currentPlayer] = 60;
            }
        }

        // track if the player has finished
        if (remainingScore[currentPlayer] > 50) {
            dartsThrown++;
            phase2 = 1;
        } else {
            dartsThrown++;
            phase2 = 0;
        }

        // This one-second wait is what onIdle times before it moves play on.
        timeLimit = 0x10000;
    }

    public final void onIdle() {
        // check first phase
        if (phase2 == 0) {
            // check timer
            if (timer > 0x10000) {
                if (dartsThrown == maxThrows) {
                    currentPlayer++;

                    // This wraps currentPlayer back into 0..numPlayers-1, so the player after the
                    // last one is player 0.
                    while (currentPlayer < 0) {
                        currentPlayer +=
                                ((numPlayers - 1) - 0+ 1);
                    }

                    while (currentPlayer > (numPlayers - 1)) {
                        currentPlayer -=
                                ((numPlayers - 1) - 0 + 1);
                    }

                    // display player throw message
                    if (isComputerPlayer()) {
                        GameScreen
                                .showMessage(
                                        ""
                                                + StringCodes.lookup(
                                                92)
                                                + " " + (currentPlayer + 1)
                                                + " "
                                                + StringCodes.lookup(
                                                93) + "",
                                        true, 0x20000, 0);
                    }
                }

                // A turn with darts left goes back to state 0 for the same player.
                setState(0);
            }
        } // check second phase
        else if (phase2 == 1) {
            if (timer > 0x10000) {
                // A finished player ends the round right after the wait.
                setState(5);
            }
        }
    }

    protected final void onTurnStart() {
        // aim at the current target with a random multiplier
        hitZone = remainingScore[currentPlayer];

        // This is an integer from 1 to 3, used as the throw's multiplier.
        hitSegment = randomInRange(1000, 3999) / 1000;
    }

    // index of the first player who has finished, or -1
    public final int getStartScore() {
        for (int i = 0; i < numPlayers; i++) {
            // The first index that has finished wins, so the lowest index wins if several have
            // finished.
            if (remainingScore[i] > 50) {
                return i;
            }
        }

        return -1;
    }

    public final void applyAiLevel(int startScoreIndex) {
        for (int i = 0; i < numPlayers; i++) {
            // every other player is reset
            if (i != startScoreIndex) {
                // A value of 0 is never a target, so the other players are left unable to finish.
                remainingScore[i] = 0;
            }
            // the given player is marked as finished
            else {
                remainingScore[i] = 60;
            }
        }
    }

    // Highlights the current target while the player still aims at a number or the bull.
    public final void paintOverlay(Graphics g, int x, int y) {
        // 21..49 never occur, since the target jumps straight to 50, so the marker shows until the
        // player finishes.
        if (remainingScore[currentPlayer] <= 20
                || remainingScore[currentPlayer] == 50) {
            int clr;

            if (isPlayerTurn()) {
                clr = 0xff0000;
            } else {
                clr = 0x00ff00;
            }

            if (GameUi.optionsOpen == true) {
                // drawn again shifted by one pixel each way to thicken the outline
                drawDartMarker(g, x, y,
                        clr,
                        remainingScore[currentPlayer], 1);

                // This repeats the unshifted call above; the four calls after it add the one-pixel
                // offsets.
                drawDartMarker(g, x,
                        y, clr, remainingScore[currentPlayer],
                        1);

                drawDartMarker(g, x + 1, y,
                        clr, remainingScore[currentPlayer],
                        1);

                drawDartMarker(g, x - 1, y,
                        clr, remainingScore[currentPlayer],
                        1);

                drawDartMarker(g, x, y + 1, clr,
                        remainingScore[currentPlayer], 1);

                drawDartMarker(g, x, y - 1, clr,
                        remainingScore[currentPlayer], 1);
            }
        }
    }

    // check if round is over
    public final boolean isRoundOver() {
        return false;
    }

    public final void paintScene(Graphics g) {
        int x = (GameCanvas.screenWidth
                - TextFont.labelFont.getStringWidth(
                "" + StringCodes
                        .lookup(103) + ""))
                >> 1;

        int y = GameScreen.activeArea.y +
                ((GameScreen.activeArea.height
                        - TextFont.labelFont.getHeight()) >> 1);

        TextFont.labelFont.draw(g,
                "" + StringCodes.lookup(
                103) + "", x, y, BaseDarts.clipRect);
    }

    protected final void saveState(DataOutputStream out) throws IOException {
        // nothing is saved with more than two players
        if (numPlayers > 2) {
            return;
        }

        super.saveState(out);
    }

    protected final void loadState(DataInputStream in) throws IOException {
        // nothing was saved with more than two players
        if (numPlayers > 2) {
            return;
        }

        super.loadState(in);
    }
}
