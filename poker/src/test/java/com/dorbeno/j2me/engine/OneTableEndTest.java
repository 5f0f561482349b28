package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The end of a one-table game: the human out of chips goes back to the main menu. */
public class OneTableEndTest {

    @Test
    public void lastHandLeadsToMenu() {
        Play play = new Play().toMainMenu(0);
        play.choose(5); // help
        play.choose(3); // tables
        play.choose(1);
        assertTrue(play.emu.waitFor(15000, () -> Hud.state == 1 && GameState.players != null));
        assertTrue(play.humanToAct());
        play.pick(2); // fold
        assertTrue(play.pressUntil(Play.FIRE, () -> GameState.screen == 20));
        GameState.players[0].stack.amount = 0; // shortcut: the human has lost his chips
        play.emu.press(Play.FIRE, 600);
        assertTrue("back at the menu", play.reach(4));
    }
}
