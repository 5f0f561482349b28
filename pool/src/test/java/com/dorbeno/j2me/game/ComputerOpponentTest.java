package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** UK 8-ball against the computer: on its turn the pro aims and shoots by itself. */
public class ComputerOpponentTest {
    @Test
    public void theProShootsOnItsOwn() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH
        Play.pick(emu, 2);          // NORMAL
        Play.pick(emu, 1);          // UK 8-ball
        emu.press(Play.FIRE, 500);  // the opponent on show
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        // The toss decides who breaks. The player's keys are pressed only on the player's turn
        // (and to read the toss and shot results), until the pro takes a shot.
        long end = System.currentTimeMillis() + 90000;
        while (!(PoolGame2.activePlayer == 1 && PoolGame.engine.state == 5) && System.currentTimeMillis() < end) {
            int st = PoolGame.engine.state;
            if (PoolGame.screenState == 0 && (PoolGame2.activePlayer == 0 || st == 21 || st == 6 || st == 0)) {
                emu.press(Play.FIRE, 300);
            } else {
                Emulator.sleep(200);
            }
        }
        assertEquals("the pro shoots", 5, PoolGame.engine.state);
        assertTrue("its shot is judged", emu.waitFor(20000, () -> PoolGame.engine.state != 5));
    }
}
