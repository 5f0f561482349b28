/*
 * Plays countdown legs from 501, 301 or 701. Each dart's value goes into turnScore, and only after
 * the turn has been shown does update take it off the player's score, so remaining-score checks
 * use playerScores minus turnScore. afterThrow detects busts, checkouts, 180s and nine-darters,
 * and sets phase, waitTime and the message that update waits on before it passes the turn or goes
 * to state 5. A checkout table in GameScreen (scores, numDarts, dartResults) drives both the shown
 * checkout route and computeSuggestion's target. When there is no route, computeSuggestion falls
 * back to fixed aiming rules, and paint draws a legs/score table and the running turn score.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LegsGame extends BaseDarts {
    // Phase 0=active, 1=legWon
    private int phase;
    /**
     * Id from the latest showText call, or -1; update moves on only once
     * GameScreen.isTextVersionNewer accepts it.
     */
    private int messageId;

    public final void start(int a, int b) {
        int startScore = 501;
        // Game indices 6 and 7 pick 301 and 701; any other index plays 501.
        if (DartsMenuScreen.selectedGameIndex == 6) startScore = 301;
        if (DartsMenuScreen.selectedGameIndex == 7) startScore = 701;
        dartsPerTurn = 3; // throws per turn
        super.start(a, b);

        for (int i = 0; i < numPlayers; i++) {
            playerScores[i] = startScore;
            // Last turn's score, the baseline for the form change in update; it starts at 90 for
            // every player.
            lastTurnScores[i] = 90;
            playerForm[i] = 0;
            dartsThrown[i] = 0;
        }

        phase = 0;
    }

    // Checkout table entry for the remaining score that fits into the darts left, or -1
    protected final int findFinishIndex() {
        // Score is only taken off at the end of the turn, so the current turn's darts are
        // subtracted here.
        int scoreNeeded = playerScores[currentPlayer] - turnScore;
        int index = -1;
        for (int i = 0; i < GameScreen.scores.length; i++) {
            // Entries are bytes, masked to read 0..255 rather than negative values.
            int val = GameScreen.scores[i] & 0xFF;
            if (val == scoreNeeded) { index = i; break; }
        }
        // The first matching entry is kept only if its dart count fits in the darts left. For
        // example, after one dart 3 - 1 = 2 darts remain, so a three-dart route gives -1.
        if (index != -1 && GameScreen.numDarts[index] <= 3 - dartIndex) return index;
        return -1;
    }

    /**
     * Chooses how a checkout value is thrown: 1 single, 2 double, 3 treble, or 0 for values this
     * test gives no ring for, such as 25 and 50.
     */
    protected final int multiplierFor(int hitValue, boolean isLast) {
        int v  = hitValue;
        int v2 = v / 2;
        int v3 = v / 3;
        if (v <= 20) {
            // On the last dart an even value is taken as a double
            if (isLast && hitValue == v2 * 2) return 2;
            return 1;
        }
        // Above 20 a double is tried before a treble: 40 gives D20, 36 gives D18 rather than T12,
        // and 57 gives T19; 25 and 50 fall through to 0.
        if (hitValue == v2 * 2 && v2 <= 20) return 2;
        if (hitValue == v3 * 3 && v3 <= 20) return 3;
        return 0;
    }

    protected final String hitName(int hitValue, boolean isLast) {
        int mult = multiplierFor(hitValue, isLast);
        if (mult == 1) return "S" + hitValue;
        if (mult == 2) return "D" + (hitValue / 2);
        if (mult == 3) return "T" + (hitValue / 3);
        // Multiplier 0 leaves the bull values, named by whether the value is 25.
        if (hitValue == 25) return "Outer Bull";
        return "Bull";
    }

    protected final void onTurnBegin() {
        super.onTurnBegin();
        // Only the first dart of a turn resets the running total, so calls between darts keep it.
        if (dartIndex == 0) turnScore = 0;
        announceCheckout();
    }

    private void announceCheckout() {
        int idx = findFinishIndex();
        if (idx != -1) {
            String checkout = "";
            byte nd = GameScreen.numDarts[idx];
            // Each dart of the route is named from dartResults[dart][entry]; only the final one is
            // marked last, so an even value there reads as a double.
            for (int j = 0; j < nd; j++) {
                checkout += " " + hitName(GameScreen.dartResults[j][idx], j == nd - 1);
            }
            // paint calls this every frame, so the route is shown only while no other text is up
            // and hints are on.
            if (!GameScreen.hasText() && GameApp.instance.isHintsEnabled()) {
                GameScreen.showText(checkout, true, 0x80000, 1);
            }
        }
    }

    protected final void afterThrow() {
        dartScores[dartIndex] = scoreHit(lastHit);
        turnScore += dartScores[dartIndex];

        dartsThrown[currentPlayer]++;

        messageId = -1;
        // A bust is a remaining score below 0 or of exactly 1, or reaching exactly 0 when this
        // dart's ring value is neither 0 nor 5.
        if ((playerScores[currentPlayer] == turnScore && dartRings[dartIndex] != 0 && dartRings[dartIndex] != 5)
                || playerScores[currentPlayer] - turnScore == 1 || playerScores[currentPlayer] - turnScore < 0) {
            messageId = GameScreen.showText("ÜBERWORFEN!", false, 0x18000, 1);
            // The remaining darts of a bust turn take the busting dart's position and mark, so
            // they are drawn where it landed.
            for (int o = dartIndex + 1; o < dartsPerTurn; o++) {
                dartPositions[o][0] = dartPositions[o - 1][0];
                dartPositions[o][1] = dartPositions[o - 1][1];
                dartMarks[o] = dartMarks[o - 1];
            }
            turnScore = 0;
            // Set to 2 so the dartIndex++ below makes it 3, which equals dartsPerTurn and ends the
            // turn; turnScore 0 means update takes nothing off.
            dartIndex = 2;
            throwStage = 0;
        }

        // On an exact checkout the score drops to 0 here instead of in update, so
        // findFinishedPlayer sees it.
        if (playerScores[currentPlayer] == turnScore) {
            playerScores[currentPlayer] = 0;
            phase = 1;

            waitTime = 65536;
            // dartsThrown counts every dart of the leg for this player, so 9 here means a
            // nine-dart finish; it is celebrated only in game indices 0 and 1.
            if (dartsThrown[currentPlayer] == 9 && (DartsMenuScreen.selectedGameIndex == 0 || DartsMenuScreen.selectedGameIndex == 1)) {
                celebrating = true;
                waitTime = 0x80000;
                messageId = GameScreen.showText("NEUN\nDARTSPIELER!", false, waitTime, 1);
            }
        } else {
            dartIndex++;
            if (turnScore == 180) {
                celebrating = true;
                messageId = GameScreen.showText("180! 180! 180!", false, 0x30000, 1);
                waitTime = 0x80000;
            } else {
                waitTime = 65536;
                // After the last dart of a normal turn any shown text is cleared.
                if (dartIndex >= dartsPerTurn) {
                    GameScreen.clearText();
                }
            }
            phase = 0;
        }
    }

    public final void update() {
        if (phase == 0) {
            // A celebration ends once stateTime passes the longer waitTime, and celebrationEffect
            // is set back to -1.
            if (dartsThrown[currentPlayer] == 9 && celebrating && stateTime > waitTime) {
                celebrating = false;
                BaseDarts.celebrationEffect = -1;
            }
            if (turnScore == 180 && celebrating && stateTime > waitTime) {
                celebrating = false;
                BaseDarts.celebrationEffect = -1;
            }

            if (GameScreen.isTextVersionNewer(messageId) && stateTime > waitTime) {
                if (dartIndex == dartsPerTurn) {
                    // For the form change, the difference between this turn and the last is moved
                    // into the upper 16 bits with its sign kept, passed to fixedDiv with
                    // 0x1000000, added to form, and then clamped to 0..65536.
                    int sc2 = turnScore - lastTurnScores[currentPlayer];
                    if (sc2 < 0) { sc2 = -sc2; sc2 <<= 16; sc2 = -sc2; } else { sc2 <<= 16; }
                    int cvt = com.dorbeno.j2me.lib.sys.MathUtil.fixedDiv(sc2, 0x1000000);
                    playerForm[currentPlayer] += cvt;
                    playerForm[currentPlayer] = com.dorbeno.j2me.lib.sys.MathUtil.clamp(playerForm[currentPlayer], 0, 65536);

                    lastTurnScores[currentPlayer] = turnScore;
                    // The turn's total leaves the score only here; after a bust turnScore is 0, so
                    // nothing changes.
                    playerScores[currentPlayer] -= turnScore;

                    currentPlayer++;
                    // Wraps the index into 0..numPlayers-1.
                    while (currentPlayer < 0) { currentPlayer += numPlayers - 1 - 0 + 1; }
                    while (currentPlayer > numPlayers - 1) { currentPlayer -= numPlayers - 1 - 0 + 1; }

                    if (shouldAnnounceTurn()) {
                        GameScreen.showText("SPIELER " + (currentPlayer + 1) + " AN DER REIHE!", true, 0x20000, 0);
                    }

                    GameScreen.clearText();
                }
                setState(0);
            }
        } else if (phase == 1) {
            if (stateTime > waitTime) {
                celebrating = false;
                setState(5);
            }
        }
    }

    protected final void computeSuggestion() {
        int idx = findFinishIndex();
        if (idx != -1) {
            // A route that starts on 25 or 50 is aimed at that number with multiplier 1.
            if (GameScreen.dartResults[0][idx] == 25 || GameScreen.dartResults[0][idx] == 50) {
                targetNumber = GameScreen.dartResults[0][idx];
                targetMultiplier = 1;
            } else {
                // A one-dart route is also the last dart, so an even value there becomes a double.
                boolean isSecond = GameScreen.numDarts[idx] == 1;
                targetMultiplier = multiplierFor(GameScreen.dartResults[0][idx], isSecond);
                targetNumber = GameScreen.dartResults[0][idx] / targetMultiplier;
            }
        } else {
            // Without a checkout route: over 61 aims at T20, 50 aims at the bull, and an even
            // score up to 40 aims at the double of its half (32 gives D16).
            int scoreRem = playerScores[currentPlayer] - turnScore;
            if (scoreRem > 61) { targetNumber = 20; targetMultiplier = 3; return; }
            if (scoreRem == 50) { targetNumber = 50; targetMultiplier = 0; return; }
            if ((scoreRem & 1) == 0 && scoreRem <= 40) { targetNumber = scoreRem >> 1; targetMultiplier = 2; return; }
            // Otherwise 2 is held back and the rest is set up. 27 becomes 25 and aims at 25; 53
            // becomes 51, where i = 17 leaves 0, so it aims at T17; 45 becomes 43, where i = 14
            // leaves an odd 1, so it aims at T13, leaving 6.
            scoreRem -= 2;
            if (scoreRem == 25) { targetNumber = 25; targetMultiplier = 0; return; }
            int i = 0;
            // i ends as the largest number whose treble fits in scoreRem.
            while ((i + 1) * 3 <= scoreRem) { i++; }
            if (i != 0) {
                int r = scoreRem - i * 3;
                if ((r & 1) == 0) { targetNumber = i; targetMultiplier = 3; return; }
                if (i > 1) { targetNumber = i - 1; targetMultiplier = 3; return; }
            }
            i = 0;
            // The same search for doubles, taken when what is left is even.
            while ((i + 1) * 2 <= scoreRem) { i++; }
            if (i != 0) {
                if ((scoreRem - i * 2 & 1) == 0) { targetNumber = i; targetMultiplier = 2; return; }
            }
            i = 0;
            // Falls back to a single of scoreRem itself.
            while (i + 1 <= scoreRem) { i++; }
            targetNumber = i;
            targetMultiplier = 1;
        }
    }

    public final int findFinishedPlayer() {
        for (int i = 0; i < numPlayers; i++) {
            // A score of 0 marks the player who won the leg.
            if (playerScores[i] == 0) return i;
        }
        return -1;
    }

    /**
     * Makes the given player the winner, with 0 for them and 501 for the rest.
     */
    public final void setCurrentPlayer(int player) {
        for (int i = 0; i < numPlayers; i++) {
            if (i != player) {
                playerScores[i] = 501;
            } else {
                playerScores[i] = 0;
            }
        }
    }

    public final void paint(Graphics g) {
        // Called each frame so a checkout route appears as soon as no other text is up.
        announceCheckout();

        String head = "Legs";
        // shadLen centres table text vertically in a row, and padding is five times its size.
        int shadLen = (GameScreen.scoreLeftFill.getFrameHeight(0) - com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.getHeight()) / 2;
        short rowHeight = GameScreen.scoreLeftFill.getFrameHeight(0);
        // Sample texts size the columns: the name column fits this name, and the right column fits
        // the header plus "501X".
        String widestName = "Barneveld";
        int padding = com.dorbeno.j2me.lib.sys.MathUtil.abs(shadLen) * 5;
        int nameWidth = padding * 3 + com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.stringWidth(widestName) + 4;
        int shadStep = (GameScreen.scoreLeftFill.getFrameHeight(0) - 4) / 2;
        int partitionWidth = GameScreen.scorePartition.getFrameWidth(0);
        short legsWidth = com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.stringWidth(head);
        partitionWidth -= 3;
        short keys = com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.stringWidth("501X");
        int rightWidth = padding * 3 + legsWidth + keys;
        int tableWidth = nameWidth + partitionWidth + rightWidth;

        // The table is placed against the right edge of the viewport.
        int z2 = com.dorbeno.j2me.lib.gfx.Viewport.width - tableWidth;
        short top = GameScreen.gameClip.y;
        // numPlayers is reset from the menu's player count here, and a one-player game is drawn
        // and counted as two rows.
        numPlayers = DartsMenuScreen.playerCount;
        if (numPlayers == 1) numPlayers = 2;

        GameScreen.tileRegion(g, GameScreen.scoreHeader, 0, z2, top, tableWidth, GameScreen.scoreHeader.getFrameHeight(0), 0);
        int headY = top + (GameScreen.scoreHeader.getFrameHeight(0) - com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.getHeight()) / 2;
        com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.drawString(g, head, z2 + nameWidth + partitionWidth + padding, headY, BaseDarts.textAnchor);
        int cursor = top + GameScreen.scoreHeader.getFrameHeight(0);

        for (int row = 0; row < numPlayers; row++) {
            GameScreen.tileRegion(g, GameScreen.scoreLeftFill, 0, z2, cursor, nameWidth, GameScreen.scoreLeftFill.getFrameHeight(0), 10263708);
            com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.drawString(g, GameScreen.displayNames[GameScreen.playerIndices[row]], z2 + padding, cursor + shadLen, BaseDarts.textAnchor);
            GameScreen.tileRegion(g, GameScreen.scorePartition, 0, z2 + nameWidth, cursor, partitionWidth, GameScreen.scorePartition.getFrameHeight(0), 0);
            GameScreen.tileRegion(g, GameScreen.scoreRightFill, 0, z2 + nameWidth + partitionWidth, cursor, rightWidth, GameScreen.scoreRightFill.getFrameHeight(0), 2701162);

            String legs = new StringBuffer().append("").append(GameScreen.setsWon[row]).toString();
            int txtPos = z2 + nameWidth + partitionWidth + padding + (legsWidth - com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.stringWidth(legs)) / 2;
            // Legs won and scores are hidden while GameScreen.phase is 1.
            if (GameScreen.phase != 1) {
                com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.drawString(g, legs, txtPos, cursor + shadLen, BaseDarts.textAnchor);
            }

            // In state 5 every row shows 0 as the score.
            String score = state != 5 ? new StringBuffer().append("").append(playerScores[row]).toString() : "0";
            txtPos = z2 + nameWidth + partitionWidth + padding * 2 + legsWidth + (keys - com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.stringWidth(score)) / 2;
            if (GameScreen.phase != 1) {
                com.dorbeno.j2me.lib.gui.layout.BitmapFont.tableFont.drawString(g, score, txtPos, cursor + shadLen, BaseDarts.textAnchor);
            }

            // Active player indicator: small white square at player row
            if (GameScreen.phase == 1) {
                // Phase 1: indicator on the app's current game's player
                if (GameApp.instance.currentGame.currentPlayer == row) {
                    int markX = z2 + nameWidth - (padding + 4);
                    int markY = cursor + shadStep;
                    g.setColor(0xFFFFFF);
                    g.fillRect(markX, markY, 4, 4);
                    g.setColor(0);
                    g.drawRect(markX, markY, 4, 4);
                }
            } else {
                // Normal play: indicator on active thrower
                if (currentPlayer == row) {
                    int markX = z2 + nameWidth - (padding + 4);
                    int markY = cursor + shadStep;
                    g.setColor(0xFFFFFF);
                    g.fillRect(markX, markY, 4, 4);
                    g.setColor(0);
                    g.drawRect(markX, markY, 4, 4);
                }
            }

            cursor += rowHeight;
        }

        if (state != 5) {
            // Centres the turn total in the space left of the table; the subtraction binds before
            // the shift.
            int txtPos = z2 - com.dorbeno.j2me.lib.gui.layout.BitmapFont.largeFont.stringWidth(new StringBuffer().append("").append(turnScore).toString()) >> 1;
            shadLen = GameScreen.gameClip.height;
            shadLen -= com.dorbeno.j2me.lib.gui.layout.BitmapFont.largeFont.getHeight();
            shadLen >>= 1;
            if (GameScreen.phase != 1) {
                com.dorbeno.j2me.lib.gui.layout.BitmapFont.largeFont.drawString(g, new StringBuffer().append("").append(turnScore).toString(), txtPos, GameScreen.gameClip.y + shadLen, BaseDarts.textAnchor);
            }
        }
    }

    protected final void save(DataOutputStream out) throws IOException {
        // Nothing is written with more than two players; load makes the same check and reads nothing.
        if (numPlayers > 2) return;
        // save and load keep the same order: turnScore, the base data, then each player's dart
        // count.
        out.writeInt(turnScore);
        super.save(out);
        for (int i = 0; i < numPlayers; i++) out.writeInt(dartsThrown[i]);
    }

    public final boolean isRoundBased() { return false; }

    protected final void load(DataInputStream in) throws IOException {
        if (numPlayers > 2) return;
        turnScore = in.readInt();
        super.load(in);
        for (int i = 0; i < numPlayers; i++) dartsThrown[i] = in.readInt();
    }
}
