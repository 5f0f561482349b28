package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A custom tournament: its settings menu sets the buy-in the players sit down with. */
public class CustomTournamentTest {

    @Test
    public void buyInFromSettings() {
        Play play = new Play().toMainMenu(0);
        play.choose(1); // tournament
        play.choose(1); // custom
        if (play.reach(14)) {
            play.choose(2); // name as it is
        }
        assertTrue("rules dialog", play.reach(11));
        play.emu.press(Play.FIRE, 600);
        assertTrue("settings", play.reach(19));

        play.choose(0); // buy-in: 10,000 to start with
        play.emu.press(Play.UP, 400); // one step up: 20,000
        play.emu.press(Play.FIRE, 600);
        assertEquals(20000, GameState.buyIn);

        play.choose(8); // done
        assertTrue(play.emu.waitFor(15000, () -> Hud.state == 1 && GameState.players != null));
        assertEquals(1, GameState.mode);
        assertEquals(20000, GameState.players[1].stack.amount + GameState.players[1].totalBet);
    }
}
