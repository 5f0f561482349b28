package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.test.Emulator;

/**
 * The table's rules over several hands: the one-hand all-in cheat, pocket pairs counted by value,
 * a tie and a short all-in at the showdown (split pot, side pots), and a first all-in after the
 * flop, which the others must answer (the betting round ends).
 */
public class TableRulesTest {

    int pairs;

    /** At a hand's end: the deal is counted as a pocket pair only when both hole cards have one value. */
    void checkPairs() {
        PokerHand h = GameState.players[0].hand;
        pairs += h.getCard(0).suit == h.getCard(1).suit ? 1 : 0; // the deck's Card(suit, value)
        assertEquals(pairs, GameState.players[0].dealtPairCount);
    }

    /** Waits for the hand's end (the player's go-on), checks the deal and starts the next hand. */
    void nextHand(Play play) {
        assertTrue("hand over", play.emu.waitFor(30000, () -> GameState.screen == 20));
        checkPairs();
        int hands = GameState.handsPlayed;
        assertTrue(play.pressUntil(Play.FIRE, () -> GameState.handsPlayed > hands));
    }

    /** The human is to act (Play.humanToAct without its wait). */
    static boolean toAct() {
        return GameState.handLive && GameState.currentSeat == 0 && GameState.awaiting && GameState.screen == 1
                && GameState.players[0].inPlay;
    }

    /** Plays on (hands that end without the human's turn) until the human is to act. */
    void toHumanTurn(Play play) {
        for (int i = 0; i < 10 && !toAct(); i++) {
            assertTrue(play.emu.waitFor(30000, () -> GameState.screen == 20 || toAct()));
            if (!toAct()) {
                nextHand(play);
            }
        }
        assertTrue(toAct());
    }

    static Card card(int suit, int value) {
        Card c = new Card(suit, value);
        c.selected = true;
        return c;
    }

    static void seat(int i, int[][] hole, int bet, boolean in) {
        Player p = GameState.players[i];
        p.hand.clear();
        p.hand.addCard(card(hole[0][0], hole[0][1]));
        p.hand.addCard(card(hole[1][0], hole[1][1]));
        p.totalBet = bet;
        p.inPlay = in;
        if (in) {
            p.stack.setAmount(0); // all-in
        }
    }

    @Test
    public void rulesOverSeveralHands() {
        Play play = new Play().toMainMenu(0).startQuickGame();

        // the cheat "players all-in (this round)": key 1 after the code, then the human folds
        toHumanTurn(play);
        InGameTest.cheat(play, 49);
        assertEquals(1, GameState.allInCheat);
        play.emu.press(Play.LEFT, 300); // the code's 6 keys moved the open menu: back to "call"
        play.emu.press(Play.LEFT, 300);
        play.pick(2); // fold
        nextHand(play);
        assertEquals("the cheat is over after its hand", 0, GameState.allInCheat);

        // fold until a pair or suited cards were dealt (both told apart only by the card's value)
        boolean seen = false;
        for (int i = 0; i < 40 && !seen; i++) {
            assertTrue(play.emu.waitFor(30000, () -> GameState.screen == 20 || toAct()));
            PokerHand h = GameState.players[0].hand;
            seen = h.getCard(0).suit == h.getCard(1).suit || h.getCard(0).rank == h.getCard(1).rank;
            if (GameState.screen != 20) {
                play.pick(2);
            }
            nextHand(play);
        }
        assertTrue("a pair or suited cards dealt", seen);

        // the showdown of three all-in players: seats 0 and 1 tie (kings, ace kicker), seat 2 has
        // least; seat 3 folded after putting in 500, the others put in nothing. Seat 0 covered 1000, seat 1 3000, seat 2 5000.
        toHumanTurn(play);
        GameState.frozen = true; // the table waits for the human: hold it there
        Emulator.sleep(500);
        int[][] board = {{0, 0}, {1, 5}, {2, 9}, {0, 11}, {0, 7}}; // 2 7 J K 9
        GameState.board = new Card[5];
        for (int i = 0; i < 5; i++) {
            GameState.board[i] = card(board[i][0], board[i][1]);
        }
        seat(0, new int[][] {{1, 11}, {2, 12}}, 1000, true);
        seat(1, new int[][] {{3, 11}, {1, 12}}, 3000, true);
        seat(2, new int[][] {{1, 2}, {2, 3}}, 5000, true);
        for (int i = 3; i < GameState.players.length; i++) {
            seat(i, new int[][] {{3, 2 * i - 4}, {3, 2 * i - 3}}, i == 3 ? 500 : 0, false);
        }
        GameState.pot = 9500;
        GameState.maxBet = 5000;
        GameState.street = 3;
        GameState.frozen = false;
        assertTrue(play.emu.waitFor(30000, () -> GameState.screen == 8 || GameState.screen == 20));
        // first 3 x 1000 and seat 3's 500: split; then 2 x 2000 to seat 1; seat 2's last 2000 back
        assertEquals(1750, GameState.players[0].stack.amount);
        assertEquals(5750, GameState.players[1].stack.amount);
        assertEquals(2000, GameState.players[2].stack.amount);
        assertEquals(0, GameState.pot);
        pairs = GameState.players[0].dealtPairCount;
        assertTrue(play.emu.waitFor(30000, () -> GameState.screen == 20));
        int hands = GameState.handsPlayed;
        assertTrue(play.pressUntil(Play.FIRE, () -> GameState.handsPlayed > hands));

        // call to the flop and on; when the human is first to bet after the flop, he goes all-in
        // (short of chips, a raise is all-in); the others answer and the hand ends
        boolean allIn = false;
        for (int i = 0; i < 60 && !allIn && GameState.players != null; i++) {
            assertTrue(play.emu.waitFor(30000, () -> GameState.screen == 20 || toAct()));
            if (GameState.screen == 20) {
                nextHand(play);
            } else if (GameState.street >= 1 && GameState.betsThisRound == 0) {
                GameState.players[0].stack.setAmount(GameState.blinds[1]); // shortcut: a short stack
                int allIns = GameState.players[0].allIns;
                play.pick(1);
                assertTrue(play.emu.waitFor(5000, () -> GameState.players[0].allIns > allIns));
                allIn = true;
            } else {
                play.pick(0);
            }
        }
        assertTrue("all-in after the flop", allIn);
        assertTrue("the betting round ends", play.emu.waitFor(30000, () -> GameState.screen == 8 || GameState.screen == 20));
    }
}
