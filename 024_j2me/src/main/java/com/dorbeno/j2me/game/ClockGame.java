package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.dorbeno.j2me.lib.display.DisplayUtil;
import com.dorbeno.j2me.lib.ui.widget.GameFonts;

import javax.microedition.lcdui.Graphics;

/**
 * Executes the clock game. Each player aims at 1 to 20 in order, a hit on the
 * target advances it by the hit's multiplier, after 20 the target is the bull.
 * Whoever hits the bull first wins.
 */
public final class ClockGame extends BaseDarts {

    // current state (0 = playing, 1 = game won)
    private int phase;

    /**
     * Each player starts aiming at 1.
     */
    public final void startMatch(int players, int difficulty) {
        dartsPerTurn = 3;
        super.startMatch(players, difficulty);

        for (int i = 0; i < gameMode; i++) {
            playerScores[i] = 1;

            playerHandicaps[i] = 0;
        }
    }

    protected final void onTurnEnd() {
        evaluateHit(this.targetPos);

        dartValues[dartsThrown] = lastScore;

        // #1 Advance target if it was hit
        if (dartValues[dartsThrown] == playerScores[currentPlayer]) {
            if (playerScores[currentPlayer] < 50) {
                playerScores[currentPlayer] += lastMultiplier;

                // .. bound to Bull
                if (playerScores[currentPlayer] > 20) {
                    playerScores[currentPlayer] = 50;
                }
            } else {
                playerScores[currentPlayer] = 60;
            }

        }

        // #2 End turn
        if (playerScores[currentPlayer] > 50) {
            dartsThrown++;
            phase = 1;
        } else {
            dartsThrown++;
            phase = 0;
        }

        stateTimeLimit = 65536;

        super.onTurnEnd();
    }

    public final void updateState() {
        // #1 Wait for timer
        if (phase == 0) {
            if (stateTimer <= 65536) {
                return;
            }

            if (dartsThrown == dartsPerTurn) {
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

            }
            // .. game won, go to the game over state
        } else if (phase == 1) {
            if (stateTimer > 65536) {
                setState(5);
            }

            return;
        }

        setState(0);
    }

    protected final void onAimStart() {
        hitScore = playerScores[currentPlayer];
        // A random multiplier of 1 to 3 from the integer division of 1000..3999.
        hitMultiplier = BaseDarts.pickInRange(1000, 3999) / 1000;
    }

    public final int getNextState() {
        // find the player who has finished
        for (int i = 0; i < gameMode; i++) {
            // Only a bull hit (score 60) counts as finished.
            if (playerScores[i] > 50) {
                return i;
            }
        }

        return -1;
    }

    public final void handleKeyPress(int type) {
        // #1 Shortcut player score to the end of match
        for (int i = 0; i < gameMode; i++) {
            if (i != 0) {
                playerScores[i] = 0;
            } else {
                playerScores[i] = 60;
            }
        }
    }

    public final void paint(Graphics g, int x, int y) {
        // highlight the current target
        if (playerScores[currentPlayer] <= 20 || playerScores[currentPlayer] == 50) {
            int tP = isHumanTurn() ? 0xff0000 : 0x00ff00;

            if (MainMenuScreen.arrowFlip) {
                paintScoreZone(g, x, y, tP, playerScores[currentPlayer], 1);

                paintScoreZone(g, x, y, tP, playerScores[currentPlayer], 1);
                paintScoreZone(g, x + 1, y, tP, playerScores[currentPlayer], 1);
                paintScoreZone(g, x - 1, y, tP, playerScores[currentPlayer], 1);
                paintScoreZone(g, x, y + 1, tP, playerScores[currentPlayer], 1);
                paintScoreZone(g, x, y - 1, tP, playerScores[currentPlayer], 1);
            }
        }

        super.paint(g, x, y - 2);
    }

    public final boolean isThrowReady() {
        return false;
    }

    public final void paintOverlay(Graphics g) {
        int infoX = (DisplayUtil.screenWidth - GameFonts.largeFont.stringWidth("CLOCK TURBO")) >> 1;
        int infoY = (GameScreen.hudArea.y) + ((GameScreen.hudArea.height - GameFonts.largeFont.getHeight()) >> 1);
        GameFonts.largeFont.drawString(g, "CLOCK TURBO", infoX, infoY, p_textStyle);
    }

    /**
     * Like X01Game, nothing is saved for more than two players.
     */
    protected final void saveState(DataOutputStream dataOutputStream) throws IOException {
        if (gameMode > 2) {
            return;
        }

        super.saveState(dataOutputStream);
    }

    protected final void loadState(DataInputStream dataInputStream) throws IOException {
        super.loadState(dataInputStream);
    }
}
