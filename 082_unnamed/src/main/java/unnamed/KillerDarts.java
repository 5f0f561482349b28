/*
 * Runs Killer darts for up to four players on the BaseGame turn machinery. The game opens with a
 * choosing round in which each player's scoring dart claims a free number from 1 to 20. After that
 * a player's score counts lives, built up to 5 by hitting their own number. At 5 a player takes
 * lives from others by hitting their numbers, and a score below 0 means out. processThrow applies
 * each dart and sets phase; updateState hands the turn on once stateTimer passes its threshold,
 * skipping players who are out.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class KillerDarts extends BaseGame {
    /**
     * Scale passed to paintLabel for the lives labels, parsed from the text 0.19 by
     * MathUtil.parseFixed.
     */
    private static final int LABEL_SCALE = MathUtil.parseFixed("0.19");
    /**
     * numberOwners[n - 1] is the player holding board number n, or -1 while it is unclaimed.
     */
    public int[] numberOwners = new int[20];
    /**
     * Each player's chosen number, -1 until chosen; sized for four players.
     */
    public int[] playerNumbers = new int[4];
    /**
     * True from startGame until every player holds a number; while it is set, darts claim numbers
     * instead of scoring.
     */
    private boolean choosingNumbers;
    private int phase;

    public final void startGame(int seed, int modeParam) {
        this.dartsPerTurn = 3;
        this.choosingNumbers = true;
        super.startGame(seed, modeParam);
        for (int i = 0; i < this.numberOwners.length; i++) {
            this.numberOwners[i] = -1;
        }
        for (int player = 0; player < this.playerCount; player++) {
            this.scores[player] = 0;
            this.playerTotals[player] = 0;
            this.playerNumbers[player] = -1;
        }
    }

    private boolean isGameOver() {
        int alive = 0;
        for (int player = 0; player < this.playerCount; player++) {
            // A score of 0 or more means the player is still in; the game ends once at most one
            // player is.
            if (this.scores[player] >= 0) {
                alive++;
            }
        }
        return alive <= 1;
    }

    @Override // unnamed.BaseGame
    public final void showTurnMessage() {
        super.showTurnMessage();
        if (this.choosingNumbers) {
            if (isAiTurn()) {
                Match.showSubtitle("AI CHOOSING NUMBER", false, 196608, 0);
            } else if (isHumanTurn()) {
                Match.showSubtitle("PLAYER " + (this.currentPlayer + 1) + " CHOOSE YOUR NUMBER", false, 196608, 0);
            } else {
                Match.showSubtitle("CHOOSE YOUR NUMBER", false, 196608, 0);
            }
        }
    }

    @Override // unnamed.BaseGame
    public final void processThrow() {
        int number;
        int multiplier = 1;
        this.dartScores[this.dartIndex] = scoreOf(this.hitPoint);
        // Darts in rings 0 and 1, and darts scoring zero, go straight to the end-of-throw step.
        // For the rest, the board number is recovered by dividing out the double or treble.
        if (this.dartScores[this.dartIndex] > 0 && this.dartRings[this.dartIndex] != 0 && this.dartRings[this.dartIndex] != 1) {
            if (this.dartRings[this.dartIndex] == 5) {
                multiplier = 2;
                number = this.dartScores[this.dartIndex] / 2;
            } else if (this.dartRings[this.dartIndex] == 3) {
                multiplier = 3;
                number = this.dartScores[this.dartIndex] / 3;
            } else {
                number = this.dartScores[this.dartIndex];
            }
            if (this.choosingNumbers) {
                // A free number is claimed and the method returns without advancing dartIndex or
                // setting phase. A taken number shows a message and returns without setting
                // throwDelay either.
                if (this.numberOwners[number - 1] == -1) {
                    this.playerNumbers[this.currentPlayer] = number;
                    this.numberOwners[number - 1] = this.currentPlayer;
                    this.throwDelay = 65536;
                    return;
                }
                Match.showSubtitle("NUMBER ALREADY TAKEN, TRY AGAIN!", true, 196608, 0);
                return;
            }
            if (this.numberOwners[number - 1] != -1) {
                if (this.numberOwners[number - 1] == this.currentPlayer) {
                    // A hit on your own number adds lives by the multiplier, and going past 5
                    // bounces back: score 4 plus a treble is 7, excess 2, so 7 - 4 = 3.
                    this.scores[this.currentPlayer] = multiplier + this.scores[this.currentPlayer];
                    int excess = this.scores[this.currentPlayer] - 5;
                    if (excess > 0) {
                        this.scores[this.currentPlayer] = this.scores[this.currentPlayer] - (excess << 1);
                    }
                } else if (this.scores[this.currentPlayer] == 5) {
                    this.scores[this.numberOwners[number - 1]] = this.scores[this.numberOwners[number - 1]] - multiplier;
                    // The out message is shown only on a human turn.
                    if (this.scores[this.numberOwners[number - 1]] < 0 && isHumanTurn()) {
                        Match.showSubtitle("P" + (this.numberOwners[number - 1] + 1) + " IS OUT!", false, 262144, 1);
                    }
                }
            }
        }
        // On game over phase 1 leads updateState to beginPhase(5); otherwise the next dart index
        // is taken.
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
        if (this.choosingNumbers) {
            if (this.stateTimer > 65536) {
                // During choosing the turn passes after one successful claim, and a player without
                // a number keeps throwing. Choosing ends once the turn wraps to a player who
                // already holds a number.
                if (this.playerNumbers[this.currentPlayer] != -1) {
                    // Move on to the next player, wrapping around
                    this.currentPlayer++;
                    while (this.currentPlayer < 0) {
                        this.currentPlayer += this.playerCount;
                    }
                    while (this.currentPlayer > this.playerCount - 1) {
                        this.currentPlayer -= this.playerCount;
                    }
                    if (this.playerNumbers[this.currentPlayer] != -1) {
                        this.choosingNumbers = false;
                    }
                }
                // turnStep is reset before phase 0 restarts; dartIndex is not checked in the
                // choosing round.
                this.turnStep = 0;
                beginPhase(0);
                return;
            }
            return;
        }
        if (this.phase == 0) {
            if (this.stateTimer > 65536) {
                // After the last dart the turn moves on with wraparound, then past every player
                // whose score is below 0; that skipping loop ends once it reaches a player at 0 or
                // more.
                if (this.dartIndex == this.dartsPerTurn) {
                    this.currentPlayer++;
                    while (this.currentPlayer < 0) {
                        this.currentPlayer += this.playerCount;
                    }
                    while (this.currentPlayer > this.playerCount - 1) {
                        this.currentPlayer -= this.playerCount;
                    }
                    // Skip players that are already out
                    while (this.scores[this.currentPlayer] < 0) {
                        this.currentPlayer++;
                        while (this.currentPlayer < 0) {
                            this.currentPlayer += this.playerCount;
                        }
                        while (this.currentPlayer > this.playerCount - 1) {
                            this.currentPlayer -= this.playerCount;
                        }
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
                beginPhase(5);
            }
        }
    }

    @Override // unnamed.BaseGame
    public final void chooseAiTarget() {
        if (this.choosingNumbers) {
            // During choosing the AI aims at randomInt(1, 20) with aiRing 1.
            this.aiTarget = randomInt(1, 20);
            this.aiRing = 1;
            return;
        }
        // As a killer, the AI aims at the number of the first other player still in. aiRing is
        // that player's score plus one, capped at 3.
        if (this.scores[this.currentPlayer] == 5) {
            // victim stays 0 if no other live player is found.
            int victim = 0;
            for (int player = 0; player < this.playerCount; player++) {
                if (player != this.currentPlayer && this.scores[player] >= 0) {
                    victim = player;
                    break;
                }
            }
            // Example: a victim on 1 life gives aiRing 2.
            int ring = this.scores[victim] + 1;
            if (ring > 3) {
                this.aiRing = 3;
            } else {
                this.aiRing = ring;
            }
            this.aiTarget = this.playerNumbers[victim];
            return;
        }
        // Before reaching 5 the AI aims at its own number, with aiRing set to the lives still
        // needed, capped at 3: score 3 gives 2 and score 0 gives 3.
        this.aiTarget = this.playerNumbers[this.currentPlayer];
        int remaining = 5 - this.scores[this.currentPlayer];
        if (remaining < 3) {
            this.aiRing = remaining;
        } else {
            this.aiRing = 3;
        }
    }

    @Override // unnamed.BaseGame
    public final int getWinner() {
        int alive = 0;
        // With exactly one live player, that player wins; with none, lastAlive stays -1, the same
        // value a running game returns.
        int lastAlive = -1;
        for (int player = 0; player < this.playerCount; player++) {
            if (this.scores[player] >= 0) {
                alive++;
                lastAlive = player;
            }
        }
        return alive <= 1 ? lastAlive : -1;
    }

    @Override // unnamed.BaseGame
    public final void forceWin(int winner) {
        // Every other player is set to -1, out, and the winner to 5, so isGameOver and getWinner
        // both agree straight away.
        for (int player = 0; player < this.playerCount; player++) {
            if (player != winner) {
                this.scores[player] = -1;
            } else {
                this.scores[player] = 5;
            }
        }
    }

    @Override // unnamed.BaseGame
    public final void paintBoard(Graphics graphics, int boardX, int boardY) {
        // Only numbers held by live players are marked: green for the current player's own number
        // and red for everyone else's.
        for (int slot = 0; slot < this.numberOwners.length; slot++) {
            if (this.numberOwners[slot] != -1 && this.scores[this.numberOwners[slot]] >= 0) {
                if (this.currentPlayer == this.numberOwners[slot]) {
                    paintMarker(graphics, boardX, boardY, 65280, slot + 1, 1);
                } else {
                    paintMarker(graphics, boardX, boardY, 16711680, slot + 1, 1);
                }
            }
        }
        super.paintBoard(graphics, boardX, boardY);
    }

    @Override // unnamed.BaseGame
    public final void paintOverlay(Graphics graphics, int boardX, int boardY) {
        super.paintOverlay(graphics, boardX, boardY);
        // Each number held by a live player is labelled with its owner and lives in that player's
        // colour, with K! shown instead of a score of 5.
        for (int slot = 0; slot < this.numberOwners.length; slot++) {
            if (this.numberOwners[slot] != -1 && this.scores[this.numberOwners[slot]] >= 0) {
                int lives = this.scores[this.numberOwners[slot]];
                if (lives == 5) {
                    paintLabel(graphics, boardX, boardY, slot + 1, "P" + (this.numberOwners[slot] + 1) + " : K!", LABEL_SCALE, true, Match.playerColors[this.numberOwners[slot]]);
                } else {
                    paintLabel(graphics, boardX, boardY, slot + 1, "P" + (this.numberOwners[slot] + 1) + " : " + lives, LABEL_SCALE, true, Match.playerColors[this.numberOwners[slot]]);
                }
            }
        }
    }

    @Override // unnamed.BaseGame
    public final void paintScoreboard(Graphics graphics) {
        // Only the title is drawn, centred horizontally on the display and vertically in the bar.
        int textX = (Display.width - Fonts.titleFont.stringWidth("KILLER DARTS")) >> 1;
        int textY = Match.barRect.y + ((Match.barRect.height - Fonts.titleFont.getHeight()) >> 1);
        Fonts.titleFont.drawString(graphics, "KILLER DARTS", textX, textY, BaseGame.anchorTop);
    }

    @Override // unnamed.BaseGame
    public final void save(DataOutputStream dataOutputStream) throws IOException {
        // After the base state come 20 owner ints, then 4 number ints regardless of playerCount;
        // load reads the same 24 ints in the same order.
        super.save(dataOutputStream);
        for (int i = 0; i < this.numberOwners.length; i++) {
            dataOutputStream.writeInt(this.numberOwners[i]);
        }
        for (int player = 0; player < 4; player++) {
            dataOutputStream.writeInt(this.playerNumbers[player]);
        }
    }

    @Override // unnamed.BaseGame
    public final void load(DataInputStream dataInputStream) throws IOException {
        // Mirrors save: the base state, then the owners of all 20 numbers, then the numbers of all
        // four player slots.
        super.load(dataInputStream);
        for (int i = 0; i < this.numberOwners.length; i++) {
            this.numberOwners[i] = dataInputStream.readInt();
        }
        for (int player = 0; player < 4; player++) {
            this.playerNumbers[player] = dataInputStream.readInt();
        }
    }
}
