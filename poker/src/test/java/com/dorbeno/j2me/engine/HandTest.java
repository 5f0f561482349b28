package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.ImageBank;

/**
 * A quick game: the computer players' tinted figure, deal, blinds, call, raise, the streets, the
 * showdown by hand rank, chips, fold.
 */
public class HandTest {

    @Test
    public void handsOfQuickGame() {
        Play play = new Play().toMainMenu(0);
        // the computer players' figure is tinted as they sit down: a yellow pixel is no gray, so it stays
        GameState.imageBank = new ImageBank("/suitluke.is", true, false);
        GameState.imageBank.getSprite("brush").setFrameImage(0, Image.createRGBImage(new int[] {0xffffff00}, 1, 1, true));
        play.startQuickGame();
        int[] brush = new int[1];
        GameState.imageBank.getSprite("brush").getFrameImage(0).getRGB(brush, 0, 1, 0, 0, 1, 1);
        assertEquals(0xffffff00, brush[0]);
        int chips = GameState.players.length * GameState.buyIn;

        // deal and blinds
        assertTrue(play.humanToAct());
        for (int i = 0; i < GameState.players.length; i++) {
            assertEquals(2, GameState.players[i].hand.cards.size());
        }
        assertTrue(GameState.pot >= GameState.blinds[0] + GameState.blinds[1]);
        assertEquals(chips, Play.chipsOnTable());
        int[] felt = play.emu.screen(); // the table paints under the hand
        assertEquals(0x0a5a2a, felt[felt.length - 1] & 0xffffff);

        // call: the human matches the bet; the flop follows the betting
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.emu.waitFor(5000, () -> GameState.players[0].lastAction == 3 || GameState.players[0].lastAction == 1)); // call or check
        assertTrue(GameState.players[0].totalBet >= GameState.blinds[1]);

        // raise
        assertTrue(play.humanToAct());
        int bet = GameState.maxBet;
        play.pick(1);
        assertTrue(play.emu.waitFor(5000, () -> GameState.players[0].lastAction == 0)); // bet
        assertTrue(GameState.maxBet > bet);
        while (play.humanToAct()) { // call to the end; the board grows street by street
            assertEquals(GameState.street == 0 ? 0 : 2 + GameState.street, GameState.board.length);
            play.emu.press(Play.FIRE, 600);
        }

        // the showdown: the winner holds the best hand and takes the pot; no chip is lost
        assertTrue(play.emu.waitFor(30000, () -> GameState.screen == 20));
        int left = 0;
        for (int i = 0; i < GameState.players.length; i++) {
            left += GameState.players[i].inPlay ? 1 : 0;
        }
        assertEquals(left > 1 ? 5 : GameState.board.length, GameState.board.length); // all folded: no river
        int w = GameState.winner;
        for (int i = 0; i < GameState.players.length; i++) {
            if (GameState.players[i].inPlay && i != w) {
                assertTrue(GameState.players[w].hand.compare(GameState.players[i].hand) >= 0);
            }
        }
        assertEquals(chips, Play.chipsOnTable());
        boolean said = false;
        for (int i = 1; i < GameState.players.length; i++) {
            said |= GameState.players[i].messageChars != null;
        }
        assertTrue("the computer players speak", said);

        // next hand, and a fold
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.emu.waitFor(5000, () -> GameState.handsPlayed == 2));
        assertTrue(play.humanToAct());
        play.pick(2);
        assertTrue(play.emu.waitFor(5000, () -> !GameState.players[0].inPlay));
        assertFalse(GameState.players[0].inPlay);
    }
}
