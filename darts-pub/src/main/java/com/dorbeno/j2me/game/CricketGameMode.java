package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Gfx;
import com.dorbeno.j2me.lib.gui.layout.Fonts;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Darts mode where each player hits the numbers 1 to 20 in order, then 50. A hit on 50 sets the
 * target to 60, and any target above 50 means the player has finished.
 */
public final class CricketGameMode extends BaseDarts {
    private int turnResult;

    public final void init(int players, int rounds) {
        dartsPerTurn = 3;
        super.init(players, rounds);
        for (int playerIdx = 0; playerIdx < playerCount; playerIdx++) {
            targets[playerIdx] = 1;
            scores[playerIdx] = 0;
        }
    }

    protected final void processDart() {
        evaluateThrow(lastThrow);
        dartScores[dartIndex] = hitNumber;
        if (dartScores[dartIndex] == targets[currentPlayer]) {
            if (targets[currentPlayer] < 50) {
                // A double or treble hit advances the target by the multiplier. Passing 20 jumps
                // straight to 50.
                targets[currentPlayer] += hitMultiplier;
                if (targets[currentPlayer] > 20) {
                    targets[currentPlayer] = 50;
                }
            } else {
                targets[currentPlayer] = 60;
            }
        }
        if (targets[currentPlayer] > 50) {
            dartIndex++;
            turnResult = 1;
        } else {
            dartIndex++;
            turnResult = 0;
        }
        messageTime = 0x10000;
    }

    public final void advanceTurn() {
        if (turnResult == 0) {
            if (stateTime > 0x10000) {
                // The turn passes only after all darts are thrown. Otherwise state 0 replays for
                // the same player.
                if (dartIndex == dartsPerTurn) {
                    currentPlayer++;
                    // Wraps currentPlayer into 0 to playerCount-1. Each step adds or subtracts
                    // playerCount.
                    while (currentPlayer < 0) {
                        currentPlayer += playerCount - 1 - 0 + 1;
                    }
                    while (currentPlayer > playerCount - 1) {
                        currentPlayer -= playerCount - 1 - 0 + 1;
                    }
                    if (shouldAnnounce()) {
                        GameScreen.showMessage(new StringBuffer().append("").append(MultiLingual.get(114)).append(" ").append(currentPlayer + 1).append(" ").append(MultiLingual.get(115)).append("").toString(), true, 0x20000, 0);
                    }
                }
                setState(0);
            }
        } else if (turnResult == 1 && stateTime > 0x10000) {
            setState(5);
        }
    }

    protected final void computeScore() {
        aimNumber = targets[currentPlayer];
        // Picks a ring of 1, 2 or 3, the integer part of a random value from 1000 to 3999.
        aimRing = random(1000, 3999) / 1000;
    }

    public final int findWinner() {
        for (int playerIdx = 0; playerIdx < playerCount; playerIdx++) {
            if (targets[playerIdx] > 50) {
                return playerIdx;
            }
        }
        return -1;
    }

    public final void setWinner(int winnerIdx) {
        for (int playerIdx = 0; playerIdx < playerCount; playerIdx++) {
            if (playerIdx != winnerIdx) {
                targets[playerIdx] = 0;
            } else {
                // The winner gets 60, above 50, so findWinner returns it. Everyone else resets to
                // 0.
                targets[playerIdx] = 60;
            }
        }
    }

    public final void drawTarget(Graphics g, int cx, int cy) {
        // The target is highlighted only while it is a board segment. Finished players at 60 show
        // nothing.
        if (targets[currentPlayer] <= 20 || targets[currentPlayer] == 50) {
            int color;
            if (isWarning()) {
                color = 0xff0000;
            } else {
                color = 0x00ff00;
            }
            if (GameUi.blinkOn) {
                highlightSegment(g, cx, cy, color, targets[currentPlayer], 1);
                highlightSegment(g, cx, cy, color, targets[currentPlayer], 1);
                // The four one-pixel offsets thicken the outline.
                highlightSegment(g, cx + 1, cy, color, targets[currentPlayer], 1);
                highlightSegment(g, cx - 1, cy, color, targets[currentPlayer], 1);
                highlightSegment(g, cx, cy + 1, color, targets[currentPlayer], 1);
                highlightSegment(g, cx, cy - 1, color, targets[currentPlayer], 1);
            }
        }
    }

    public final boolean allowsRetry() {
        return false;
    }

    public final void drawCaption(Graphics g) {
        int textX = (Gfx.width - Fonts.captionFont.stringWidth(new StringBuffer().append("").append(MultiLingual.get(125)).append("").toString())) >> 1;
        int textY = GameScreen.messageArea.y + ((GameScreen.messageArea.height - Fonts.captionFont.getHeight()) >> 1);
        Fonts.captionFont.drawString(g, new StringBuffer().append("").append(MultiLingual.get(125)).append("").toString(), textX, textY, BaseDarts.captionAnchor);
    }

    protected final void writeState(DataOutputStream out) throws IOException {
        // State is saved only for games of up to two players. readState always reads, so nothing
        // may be loaded unless it was written.
        if (playerCount > 2) {
            return;
        }
        super.writeState(out);
    }

    protected final void readState(DataInputStream in) throws IOException {
        super.readState(in);
    }
}
