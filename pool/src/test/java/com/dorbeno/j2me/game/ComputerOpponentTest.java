package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** UK 8-ball against the computer: the pro breaks and plays on by itself. */
public class ComputerOpponentTest {
    @Test
    public void theProBreaksOnItsOwn() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH
        Play.pick(emu, 2);          // NORMAL
        Play.pick(emu, 1);          // UK 8-ball
        emu.press(Play.FIRE, 500);  // the opponent on show
        assertTrue("at the table", emu.waitFor(5000, () -> GameApp.state == 2));
        emu.waitFor(3000, () -> PoolGame.screenState == 0);
        emu.press(Play.FIRE, 300);  // past the welcome panel; from here on no key is pressed
        assertEquals("the pro breaks", 1, PoolGame2.activePlayer);
        assertTrue("the pro shoots", emu.waitFor(20000, () -> PoolGame.engine.state == 5));
        assertTrue("its shot is judged", emu.waitFor(20000, () -> PoolGame2.shotCount >= 1 && PoolGame.engine.state != 5));
    }
}
