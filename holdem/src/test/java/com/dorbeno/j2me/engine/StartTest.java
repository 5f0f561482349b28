package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: the language and sound questions, then the main menu. */
public class StartTest {

    @Test
    public void reachesMainMenu() {
        Play play = new Play();
        assertTrue("language question", play.reach(4));
        for (int i = 0; i < 40 && PokerGame.currentState != 7; i++) {
            System.out.println("state " + PokerGame.currentState);
            play.emu.press(Play.FIRE, 700);
        }
        assertTrue("main menu", play.reach(7));
    }
}
