package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** US 8-ball against the computer: the player places the cue ball in hand, then aims and plays the shot. */
public class UsEightBallTest {
    @Test
    public void aShotFollowsThePlacedCueBall() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH
        Play.pick(emu, 1);          // EASY: a pro that fouls hands the cue ball over
        Play.pick(emu, 2);          // US 8-ball
        emu.press(Play.FIRE, 500);  // the opponent on show
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        // The cue ball is in hand for the break when the player wins the toss, else after the pro's foul
        // (fire passes a frame's result to the next frame's toss).
        long end = System.currentTimeMillis() + 480000; // the pro can play a long frame first
        while (!(PoolGame.engine.state == 10 && PoolGame2.activePlayer == 0) && System.currentTimeMillis() < end) {
            int st = PoolGame.engine.state;
            if (PoolGame.screenState == 0 && st != 5
                    && (PoolGame2.activePlayer == 0 || st == 21 || st == 0 || st == 6 || st == 15 || st == 17 || st == 12)) {
                emu.press(Play.FIRE, 300);
            } else {
                Emulator.sleep(100);
            }
        }
        assertEquals("the cue ball in hand", 10, PoolGame.engine.state);
        Play.fireOnce(emu, 10);     // placed
        assertEquals("aiming", 2, PoolGame.engine.state);
        for (int i = 0; i < 6 && PoolGame.engine.state != 5; i++) {
            emu.waitFor(3000, () -> PoolGame.screenState == 0);
            emu.press(Play.FIRE, 400);  // aim, spin, power
        }
        assertEquals("the shot is played", 5, PoolGame.engine.state);
        assertEquals(0, PoolGame2.activePlayer);
    }
}
