package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.StringCodes;

import javax.microedition.lcdui.Graphics;

// Darts mode in which every player throws one dart; the dart closest to the
// centre of the board wins.
public final class AimDarts extends BaseDarts {
    // Each player's dart position, in fixed point
    public int[][] positions = new int[4][2];

    public final void startGame(int numNecessary, int accuracy) {
        // one dart per player
        maxThrows = 1;
        super.startGame(numNecessary, accuracy);

        for (int i = 0; i < numPlayers; i++) {
            remainingScore[i] = 1;
            hitCount[i] = 0;
        }
    }

    protected final void onTurnEnd() {
        // Each player throws once, so dartsThrown goes from 0 to 1 in every turn.
        dartScores[dartsThrown] =
                scoreForPosition(targetPosition);

        dartsThrown++;

        timeLimit = 0x10000;
    }

    public final void onIdle() {
        // check timer
        if (timer > 0x10000) {
            // save current position
            positions[currentPlayer][0] =
                    dartPositions[0][0];

            positions[currentPlayer][1] =
                    dartPositions[0][1];

            // Once the last player has thrown, the round ends; there is no wrap back to player 0.
            if ((currentPlayer + 1) >= numPlayers) {
                setState(5);
            } else {
                currentPlayer++;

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

                setState(0);
            }
        }
    }

    protected final void onTurnStart() {
        // The AI always aims at the bull with multiplier 1.
        hitZone = 50;

        hitSegment = 1;
    }

    // index of the player whose dart landed closest to the centre
    public final int getStartScore() {
        // These are squared distances from the origin, so no square root is needed to compare
        // them. Ties keep the lower index.
        int score =
                FixedMath
                        .multiply(positions[0][0],
                                positions[0][0])
                        + FixedMath
                        .multiply(positions[0][1],
                                positions[0][1]);
        int startScoreIndex = 0;

        for (int i = 1; i < numPlayers; i++) {
            int dist2 = FixedMath
                    .multiply(positions[i][0],
                            positions[i][0])
                    + FixedMath
                    .multiply(positions[i][1],
                            positions[i][1]);

            // track if current is closer to the centre
            if (dist2 < score) {
                score = dist2;

                startScoreIndex = i;
            }
        }

        return startScoreIndex;
    }

    public final void applyAiLevel(int startScoreIndex) {
        for (int i = 0; i < numPlayers; i++) {
            // every other player's dart is moved far from the centre
            if (i != startScoreIndex) {
                // 10.0 on each axis gives a squared distance of 200, far larger than the centre's
                // 0, so the given player wins getStartScore.
                positions[i][0] = 10 << 16;
                positions[i][1] = 10 << 16;
            }
            // the given player's dart is put in the centre
            else {
                positions[i][0] = 0 << 16;
                positions[i][1] = 0 << 16;
            }
        }
    }

    public final void paintScene(Graphics g) {
        // no game over text needed
    }

    protected final boolean isCharging() {
        return phase != 0 ? true : false;
    }

    protected final void saveState(DataOutputStream out) throws IOException {
        // nothing is saved with more than two players
        if (numPlayers > 2) {
            return;
        }

        super.saveState(out);

        // write absolute dart positions
        for (int i = 0; i < 4; i++) {
            out.writeInt(positions[i][0]);
            out.writeInt(positions[i][1]);
        }
    }

    public final boolean isRoundOver() {
        return false;
    }

    protected final void loadState(DataInputStream in) throws IOException {
        // nothing was saved with more than two players
        if (numPlayers > 2) {
            return;
        }

        super.loadState(in);

        // read absolute dart positions
        for (int i = 0; i < 4; i++) {
            positions[i][0] = in.readInt();
            positions[i][1] = in.readInt();
        }
    }
}
