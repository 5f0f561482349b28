package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Showdowns of a quick game through the table's own settlement: the river's cards are set (made as
 * the deck makes them), the human checks or calls, and the pot goes to the better hand; equal hands
 * split it.
 */
public class ShowdownTest {

    @Test
    public void potToTheBetterHandEqualHandsSplit() {
        Play play = new Play().toMainMenu();
        PokerGame.raiseAmount = 9; // hands to win, so a won hand does not end the game
        assertTrue(play.startQuickGame());
        int[] split = showdown(play, "2H 3D", "2C 3S", "AS KH QD JC TS"); // both play the board's straight
        assertEquals("the human's half", split[2] / 2, split[0]);
        assertEquals("the computer's half", split[2] / 2, split[1]);
        int[] won = showdown(play, "KS KH", "JC 9C", "2D 5S 7H 4C QD"); // a pair of kings over J-9 high
        assertEquals("the kings take the pot", won[2], won[0]);
        assertEquals("J-9 high takes nothing", 0, won[1]);
    }

    /**
     * Plays hands (check or call; an all-in call before the river is folded) until one reaches the
     * river at the human's turn, sets the seats' and the board's cards there, and plays it to the
     * showdown. Returns what each seat gained from the pot, and the pot.
     */
    static int[] showdown(Play play, String human, String computer, String board) {
        boolean set = false;
        long end = System.currentTimeMillis() + 240000;
        while (System.currentTimeMillis() < end && !(set && Game.gameState == 7)) {
            if (RaiseTest.humanTurn()) {
                if (Game.pot.getCards().length < 5) {
                    set = false;
                } else if (!set) {
                    put(Game.players[0].hand, human);
                    put(Game.players[1].hand, computer);
                    put(Game.pot, board);
                    set = true;
                }
                boolean allIn = Game.streetBet - Game.players[0].committed >= Game.players[0].stack.amount;
                choose(play, allIn && !set ? 0 : 1);
            } else if (!play.emu.waitFor(1500, () -> RaiseTest.humanTurn() || Game.gameState == 7)
                    && (Game.gameState == 8 || !Game.players[0].active)) {
                play.emu.press(Play.FIRE, 0); // deal on
            }
        }
        assertTrue("a showdown of the set cards: " + RaiseTest.state(), set && Game.gameState == 7);
        int s0 = Game.players[0].stack.amount, s1 = Game.players[1].stack.amount, pot = RaiseTest.chips() - s0 - s1;
        java.util.function.BooleanSupplier paid =
                () -> Game.players[0].stack.amount + Game.players[1].stack.amount == s0 + s1 + pot;
        for (int i = 0; i < 20 && !play.emu.waitFor(1500, paid); i++) {
            play.emu.press(Play.FIRE, 0); // the winner's message
        }
        assertTrue("the pot is paid", paid.getAsBoolean());
        return new int[] {Game.players[0].stack.amount - s0, Game.players[1].stack.amount - s1, pot};
    }

    static void put(Hand hand, String cards) {
        Card[] c = HandRankTest.cards(cards);
        for (int i = 0; i < c.length; i++) {
            hand.cards.setElementAt(c[i], i);
        }
    }

    /** Picks the action menu's entry (0 fold, 1 check/call) and confirms it. */
    static void choose(Play play, int entry) {
        for (int i = 0; i < 10 && RaiseTest.menu() != null && RaiseTest.menu().selectedIndex != entry; i++) {
            play.emu.press(RaiseTest.menu().selectedIndex > entry ? Play.LEFT : Play.RIGHT, 300);
        }
        play.emu.press(Play.FIRE, 300);
    }
}
