package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The modes: pro tournament, and one table of seven; the pause menu leads back to the menu. */
public class ModesTest {

    @Test
    public void proTournamentThenOneTable() {
        Play play = new Play().toMainMenu(0);

        play.choose(1); // tournament
        play.choose(0); // pro
        if (play.reach(14)) {
            play.choose(2); // name as it is
        }
        assertTrue("rules dialog", play.reach(11));
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.emu.waitFor(15000, () -> Hud.state == 1 && GameState.players != null));
        assertEquals(1, GameState.mode);
        assertEquals(40000, GameState.buyIn);
        assertEquals(1000, GameState.blinds[1]);
        assertEquals(5, GameState.players.length);

        // pause menu, then quit to the main menu
        assertTrue(play.pressUntilState(Play.LEFT_SOFT, 6));
        play.choose(5);
        assertTrue(play.reach(11));
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.reach(4));

        // help, tables: the second of the seven
        play.choose(5);
        play.choose(3);
        play.choose(1);
        assertTrue(play.emu.waitFor(15000, () -> Hud.state == 1 && GameState.players != null));
        assertEquals(3, GameState.mode);
        assertEquals(1, GameController.backgroundIndex);
        assertEquals(6, GameState.players.length);
    }
}
