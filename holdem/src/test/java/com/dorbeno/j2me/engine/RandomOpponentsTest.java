package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick game with random opponents: the question answered yes, the venue, a full table. */
public class RandomOpponentsTest {

    static int optionFlag() {
        return (Integer) RaiseTest.read(PokerGame.class, "optionFlag");
    }

    /** From the main menu: play, quick game, random opponents, the first venue, to the table. */
    static void start(Play play) {
        // play, quick game, its rules page, to the random-opponents question
        for (int i = 0; i < 6 && !(PokerGame.currentState == 8 && PokerGame.subState == 10); i++) {
            play.emu.press(Play.FIRE, 100);
            play.emu.waitFor(700, () -> PokerGame.currentState == 8 && PokerGame.subState == 10);
        }
        assertEquals("random opponents?", 10, PokerGame.subState);
        for (int i = 0; i < 10 && !play.emu.waitFor(700, () -> optionFlag() == 1); i++) {
            play.emu.press(Play.DOWN, 100); // yes
        }
        for (int i = 0; i < 10 && !play.emu.waitFor(700, () -> PokerGame.subState == 2); i++) {
            play.emu.press(Play.FIRE, 100);
        }
        assertEquals("venue select", 2, PokerGame.subState);
        for (int i = 0; i < 10 && !play.emu.waitFor(700, () -> PokerGame.subState != 2); i++) {
            play.emu.press(Play.FIRE, 100);
        }
        assertTrue("table", play.emu.waitFor(15000, () -> GameController.screenState == 1 && Game.players != null));
    }

    @Test
    public void randomOpponentsSitAtTheTable() {
        Play play = new Play().toMainMenu();
        start(play);
        assertEquals("the human and four random opponents", 5, Game.players.length);
    }
}
