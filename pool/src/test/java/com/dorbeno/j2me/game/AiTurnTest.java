package com.dorbeno.j2me.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** UK 8-ball against the computer: once the pro's visit ends, the result waits for the player; the pro does not shoot again. */
public class AiTurnTest {
    @Test
    public void theProShootsOnceAVisit() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH
        Play.pick(emu, 2);          // NORMAL
        Play.pick(emu, 1);          // UK 8-ball
        emu.press(Play.FIRE, 500);  // the opponent on show
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        // The player's keys go on the player's turn, to read the toss, and to pass the pro's
        // messages and a frame's result (frames now play to their end), but never on the result
        // that ends the pro's visit (state 6).
        boolean again = false, waits = false;
        long end = System.currentTimeMillis() + 120000;
        while (!again && !waits && System.currentTimeMillis() < end) {
            PoolGame2 engine = PoolGame.engine;
            int st = engine.state;
            again = PoolGame2.activePlayer == 1 && st == 5 && engine.previousState == 6;
            waits = PoolGame2.activePlayer == 1 && st == 6 && PoolGame.screenState == 0 && engine.stateTime > 3 * 65536;
            if (!again && !waits && PoolGame.screenState == 0
                    && (PoolGame2.activePlayer == 0 || st == 21 || st == 0 || st == 15 || st == 17 || st == 12)) {
                emu.press(Play.FIRE, 300);
            } else {
                Emulator.sleep(100);
            }
        }
        assertFalse("the pro shot again from its result", again);
        assertTrue("the pro's result waits for the player", waits);
    }
}
