package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick game from the main menu: opponents, venue, a hand (blinds, deal, bets, end), chips. */
public class QuickGameTest {

    @Test
    public void quickGameHand() {
        Play play = new Play().toMainMenu();
        // play, quick game, its rules page, the new-game question
        for (int i = 0; i < 6 && !(PokerGame.currentState == 8 && PokerGame.subState == 1); i++) {
            play.emu.press(Play.FIRE, 100);
            play.emu.waitFor(700, () -> PokerGame.currentState == 8 && PokerGame.subState == 1);
        }
        assertEquals("opponent list", 1, PokerGame.subState);
        assertTrue("venue select", play.venue()); // the first opponent, then the first venue

        assertTrue("table", play.emu.waitFor(8000, () -> GameController.screenState == 1 && Game.players != null));
        assertEquals(2, Game.players.length);
        assertTrue("the human sits at the table: " + Game.players[0].baseY + "," + Game.players[0].posY,
                Game.players[0].baseY >= 0 && Game.players[0].baseY <= Game.tableBounds[0]
                        && Game.players[0].posY >= 0 && Game.players[0].posY <= Device.screenHeight);
        int chips = Game.players[0].stack.amount + Game.players[1].stack.amount;
        assertTrue("blinds and hole cards", play.emu.waitFor(15000,
                () -> Game.players[0].hand.cards.size() == 2 && Game.players[1].hand.cards.size() == 2));
        // the human answers each turn with the middle entry (check or call) until the hand ends
        for (int i = 0; i < 120 && Game.gameState < 7; i++) {
            play.emu.press(Play.FIRE, 600);
        }
        assertTrue("showdown", Game.gameState >= 7);
        assertTrue("the hand ends", play.emu.waitFor(30000, () -> Game.gameState == 8));
        for (int i = 0; i < 10 && Math.max(Game.players[0].stack.amount, Game.players[1].stack.amount) < chips / 2; i++) {
            play.emu.press(Play.FIRE, 800);
        }
        assertEquals("no chip lost", chips, Game.players[0].stack.amount + Game.players[1].stack.amount);
        assertTrue("the winner took the pot", Math.max(Game.players[0].stack.amount, Game.players[1].stack.amount) >= chips / 2);
    }
}
