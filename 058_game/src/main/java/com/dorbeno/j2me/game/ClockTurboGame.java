/*
 * Runs a round-the-clock darts variant. Each player starts on 1 and must hit the number held as
 * their score, which moves ahead by the hit's multiplier and jumps to 50 after passing 20; hitting
 * 50 sets 60, which finishes the player. afterThrow scores a dart and picks a phase. update then
 * waits for stateTime to pass 65536 before it either hands the turn on after the third dart or
 * moves to state 5 once someone has finished. playerScores holds each player's current target, and
 * computeSuggestion, drawHighlight and findFinishedPlayer all read it.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ClockTurboGame extends BaseDarts {
    // Phase 0=inputting, 1=turnCompleted
    private int phase;

    public final void start(int a, int b) {
        // Set before calling super.start so the per-turn dart count is already in place while the
        // base class starts.
        dartsPerTurn = 3; // throws per turn
        super.start(a, b);

        for (int i = 0; i < numPlayers; i++) {
            playerScores[i]  = 1; // start at 1
            playerForm[i]  = 0;
        }
    }

    protected final void afterThrow() {
        resolveHit(lastHit);
        dartScores[dartIndex] = hitNumber;

        // Only a dart on the player's current target counts. Example: on 19, a treble 19 gives 22,
        // which is over 20 and so becomes 50; on 50, a hit on 50 sets 60.
        if (dartScores[dartIndex] == playerScores[currentPlayer]) {
            if (playerScores[currentPlayer] < 50) {
                playerScores[currentPlayer] += hitMultiplier;
                if (playerScores[currentPlayer] > 20) playerScores[currentPlayer] = 50;
            } else {
                playerScores[currentPlayer] = 60;
            }
        }

        // A score above 50 can only be 60, meaning the player has finished.
        if (playerScores[currentPlayer] > 50) {
            dartIndex++;
            phase = 1;
        } else {
            dartIndex++;
            phase = 0;
        }
        // update compares stateTime with the fixed 65536 rather than with waitTime.
        waitTime = 65536;
    }

    public final void update() {
        if (phase == 0) {
            if (stateTime > 65536) {
                // A player keeps throwing until dartIndex reaches dartsPerTurn; only then does the
                // turn pass.
                if (dartIndex == dartsPerTurn) {
                    currentPlayer++;
                    // The two loops wrap the index into 0..numPlayers-1, so play returns to player
                    // 0 after the last player.
                    while (currentPlayer < 0) { currentPlayer += numPlayers - 1 - 0 + 1; }
                    while (currentPlayer > numPlayers - 1) { currentPlayer -= numPlayers - 1 - 0 + 1; }

                    if (shouldAnnounceTurn()) {
                        GameScreen.showText("SPIELER " + (currentPlayer + 1) + " AN DER REIHE!", true, 0x20000, 0);
                    }
                }
                setState(0);
            }
        } else if (phase == 1) {
            if (stateTime > 65536) {
                setState(5);
            }
        }
    }

    protected final void computeSuggestion() {
        targetNumber = playerScores[currentPlayer];       // suggested number
        // Integer division truncates a value in 1000..3999 to 1, 2 or 3.
        targetMultiplier = randomRange(1000, 3999) / 1000; // random multiplier 1-3
    }

    public final int findFinishedPlayer() {
        for (int i = 0; i < numPlayers; i++) {
            if (playerScores[i] > 50) return i;
        }
        return -1;
    }

    /**
     * Gives the chosen player 60 and everyone else 0, so findFinishedPlayer then reports that
     * player.
     */
    public final void setCurrentPlayer(int player) {
        for (int i = 0; i < numPlayers; i++) {
            if (i != player) {
                playerScores[i] = 0;
            } else {
                playerScores[i] = 60;
            }
        }
    }

    public final void drawHighlight(Graphics g, int centerX, int centerY) {
        // No highlight once the player has reached 60; it is drawn only while blinkPhase is set,
        // so it flashes.
        if (playerScores[currentPlayer] <= 20 || playerScores[currentPlayer] == 50) {
            int cc = isHighlightRed() ? 0xFF0000 : 0x00FF00;
            if (DartsMenuScreen.blinkPhase) {
                drawSegment(g, centerX, centerY, cc, playerScores[currentPlayer], 1);
                drawSegment(g, centerX, centerY, cc, playerScores[currentPlayer], 1);
                // The extra draws one pixel left, right, up and down thicken the segment outline.
                drawSegment(g, centerX + 1, centerY, cc, playerScores[currentPlayer], 1);
                drawSegment(g, centerX - 1, centerY, cc, playerScores[currentPlayer], 1);
                drawSegment(g, centerX, centerY + 1, cc, playerScores[currentPlayer], 1);
                drawSegment(g, centerX, centerY - 1, cc, playerScores[currentPlayer], 1);
            }
        }
    }

    public final boolean isRoundBased() { return false; }

    public final void paint(Graphics g) {
        String header = "CLOCK TURBO";
        // The subtraction binds before the shift, so this centres the header horizontally; the
        // next lines centre it vertically in gameClip.
        int sx = com.dorbeno.j2me.lib.gfx.Viewport.width - com.dorbeno.j2me.lib.gui.layout.BitmapFont.largeFont.stringWidth(header) >> 1;
        int sy = GameScreen.gameClip.y;
        sy += (GameScreen.gameClip.height - com.dorbeno.j2me.lib.gui.layout.BitmapFont.largeFont.getHeight()) >> 1;
        com.dorbeno.j2me.lib.gui.layout.BitmapFont.largeFont.drawString(g, header, sx, sy, BaseDarts.textAnchor);
    }

    protected final void save(DataOutputStream out) throws IOException {
        // With more than two players nothing is written.
        if (numPlayers > 2) return;
        super.save(out);
    }

    protected final void load(DataInputStream in) throws IOException {
        super.load(in);
    }
}
