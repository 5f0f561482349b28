/*
 * Runs a darts mode where each player works through targets 1 to 20 in order, then 50, and wins by
 * hitting 50. onLanding checks each landed dart against the thrower's target in playerScores and
 * advances it by the hit's multiplier. updateFrame waits 1.0 of state time, then passes play on
 * after three darts or switches to state 5 on a win. playerScores carries the whole game: 1 to 20
 * or 50 is the next target, and 60 marks a winner.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CricketGameMode extends BaseDarts {
    /**
     * 0 while play continues, 1 once a landing lifted the thrower's target past 50. updateFrame
     * reads it after each landing.
     */
    private int turnResult;

    /**
     * defaultTurns sets three darts per turn before the base setup runs, and every player then
     * starts on target 1.
     */
    public final void beginPlayerTurn(int players, int rounds) {
        defaultTurns = 3;
        super.beginPlayerTurn(players, rounds);
        for (int playerIdx = 0; playerIdx < playerCount; playerIdx++) {
            playerScores[playerIdx] = 1;
            dartAngles[playerIdx] = 0;
        }
    }

    protected final void onLanding() {
        evaluateDart(dartOffset);
        dartDistances[dartCount] = scoreValue;
        // A dart counts only when its scoreValue equals the current target. The target advances by
        // the multiplier and jumps to 50 once past 20: a triple on 19 gives 22, so 50. Hitting 50
        // sets 60.
        if (dartDistances[dartCount] == playerScores[currentPlayer]) {
            if (playerScores[currentPlayer] < 50) {
                playerScores[currentPlayer] += multiplierValue;
                if (playerScores[currentPlayer] > 20) {
                    playerScores[currentPlayer] = 50;
                }
            } else {
                playerScores[currentPlayer] = 60;
            }
        }
        if (playerScores[currentPlayer] > 50) {
            dartCount++;
            turnResult = 1;
        } else {
            dartCount++;
            turnResult = 0;
        }
        // Each landing holds the state for 1.0 (0x10000) before updateFrame acts.
        stateDuration = 0x10000;
    }

    public final void updateFrame() {
        if (turnResult == 0) {
            if (stateTime > 0x10000) {
                // After the third dart, play passes to the next player, wrapped into
                // 0..playerCount-1 by adding or subtracting playerCount. A computer player is
                // announced with texts 114 and 115 and its 1-based number.
                if (dartCount == defaultTurns) {
                    currentPlayer++;
                    while (currentPlayer < 0) {
                        currentPlayer += playerCount - 1 - 0 + 1;
                    }
                    while (currentPlayer > playerCount - 1) {
                        currentPlayer -= playerCount - 1 - 0 + 1;
                    }
                    if (isComputerControlled()) {
                        GameScreen.showMessage(new StringBuffer().append("").append(MultiLingual.get(114)).append(" ").append(currentPlayer + 1).append(" ").append(MultiLingual.get(115)).append("").toString(), true, 0x20000, 0);
                    }
                }
                setState(0);
            }
        } else if (turnResult == 1 && stateTime > 0x10000) {
            setState(5);
        }
    }

    protected final void computeDartPosition() {
        // The computer aims at its own current target with a multiplier from randomInRange(1000,
        // 3999) / 1000, for example 2500 gives 2.
        lastScore = playerScores[currentPlayer];
        lastMultiplier = randomInRange(1000, 3999) / 1000;
    }

    /**
     * Returns the first player whose target passed 50, or -1 when none has.
     */
    public final int getWinner() {
        for (int playerIdx = 0; playerIdx < playerCount; playerIdx++) {
            if (playerScores[playerIdx] > 50) {
                return playerIdx;
            }
        }
        return -1;
    }

    /**
     * Forces an outcome: winnerIdx gets 60 and every other player 0. With -1, all players get 0.
     */
    public final void setMode(int winnerIdx) {
        for (int playerIdx = 0; playerIdx < playerCount; playerIdx++) {
            if (playerIdx != winnerIdx) {
                playerScores[playerIdx] = 0;
            } else {
                playerScores[playerIdx] = 60;
            }
        }
    }

    public final void drawBoard(Graphics g, int cx, int cy) {
        // The marker shows only while the target is 20 or below or is 50, red on isPlayerTurn and
        // green otherwise, and only in the blink phase. It is drawn at the centre and its four
        // one-pixel neighbours for thickness.
        if (playerScores[currentPlayer] <= 20 || playerScores[currentPlayer] == 50) {
            int color;
            if (isPlayerTurn()) {
                color = 0xff0000;
            } else {
                color = 0x00ff00;
            }
            if (MainMenuScreen.arrowBlink) {
                drawHitMarker(g, cx, cy, color, playerScores[currentPlayer], 1);
                drawHitMarker(g, cx, cy, color, playerScores[currentPlayer], 1);
                drawHitMarker(g, cx + 1, cy, color, playerScores[currentPlayer], 1);
                drawHitMarker(g, cx - 1, cy, color, playerScores[currentPlayer], 1);
                drawHitMarker(g, cx, cy + 1, color, playerScores[currentPlayer], 1);
                drawHitMarker(g, cx, cy - 1, color, playerScores[currentPlayer], 1);
            }
        }
    }

    public final boolean isTurnComplete() {
        // Always false here. Turns advance through updateFrame.
        return false;
    }

    public final void paintScene(Graphics g) {
        // Text 125 is centred across the screen width and vertically inside GameScreen.activeRect.
        int textX = (ScaledCanvas.screenWidth - LayoutFonts.mediumFont.stringWidth(new StringBuffer().append("").append(MultiLingual.get(125)).append("").toString())) >> 1;
        int textY = GameScreen.activeRect.y + ((GameScreen.activeRect.height - LayoutFonts.mediumFont.getHeight()) >> 1);
        LayoutFonts.mediumFont.drawString(g, new StringBuffer().append("").append(MultiLingual.get(125)).append("").toString(), textX, textY, BaseDarts.labelFont);
    }

    protected final void saveState(DataOutputStream out) throws IOException {
        // With more than two players, the base state is not written.
        if (playerCount > 2) {
            return;
        }
        super.saveState(out);
    }

    protected final void loadState(DataInputStream in) throws IOException {
        super.loadState(in);
    }
}
