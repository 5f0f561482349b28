package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: the language and sound questions, then the main menu. */
public class StartTest {

    @Test
    public void reachesMainMenu() {
        Play play = new Play();
        assertTrue("language question", play.reach(4));
        assertTrue("sound question", play.pressUntil(Play.FIRE, 5)); // the first language, once the menu reads keys
        assertTrue("text of the language", PokerGame.text != null && Game.messages != null);
        play.toMainMenu();
        assertTrue("main menu", play.reach(7));
    }
}
