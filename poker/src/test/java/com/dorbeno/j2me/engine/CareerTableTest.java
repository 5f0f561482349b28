package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The career's table (main menu line 3): its settings menu sets the chips the players sit down with. */
public class CareerTableTest {

    @Test
    public void amountFromSettings() {
        Play play = new Play().toMainMenu(0);
        play.choose(2); // career
        if (play.reach(14)) {
            play.choose(2); // name as it is
        }
        assertTrue("settings", play.reach(15));
        play.choose(1); // amount: 10,000 to start with
        play.emu.press(Play.UP, 400); // one step up: 20,000
        play.emu.press(Play.FIRE, 600);
        assertEquals(20000, Settings.amount);

        play.choose(4); // start
        assertTrue(play.emu.waitFor(15000, () -> Hud.state == 1 && GameState.players != null));
        assertEquals(0, GameState.mode);
        assertEquals(20000, GameState.players[1].stack.amount + GameState.players[1].totalBet);
    }
}
