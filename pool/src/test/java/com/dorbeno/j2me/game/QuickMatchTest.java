package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Versus a pro: difficulty, game type, opponent, then one shot at the table. */
public class QuickMatchTest {
    @Test
    public void quickMatchAgainstAProPlaysAShot() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH
        Play.pick(emu, 1);          // EASY
        assertEquals(0, PoolGame2.aiDifficulty);
        Play.pick(emu, 4);          // 4th game type: straight pool
        assertEquals(3, PoolGame.selectedMode);
        assertEquals(1, PoolGame2.nominationMode);
        emu.press(Play.FIRE, 500);  // take the opponent on show
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        assertEquals(QuickMatchScreen.playerSurnames[PoolGame2.rackIndex], PoolGame.playerNames[1]);
        Play.fireUntil(emu, 1);     // through the intro and the toss: the player's turn
        if (PoolGame.engine.previousState == 21) { // the player won the toss: the break, from hand
            Play.fireUntil(emu, 10);
            emu.press(Play.RIGHT, 300); // the cue ball moves across
            assertTrue("placed", PoolGame2.ballPositions[0][0] != 0);
        }
        Play.fireUntil(emu, 2);     // aiming
        emu.press(-6, 100);         // VIEW: the free camera, and fire goes back to aiming
        assertTrue("view", emu.waitFor(3000, () -> PoolGame.engine.state == 8));
        Play.fireUntil(emu, 2);
        // spin, power, nominate ball and pocket: each step takes fire, then the shot
        int[] states = {3, 4, 13, 14, 5};
        for (int s : states) {
            emu.waitFor(3000, () -> PoolGame.screenState == 0);
            emu.press(Play.FIRE, 100);
            assertTrue("state " + s, emu.waitFor(3000, () -> PoolGame.engine.state == s));
        }
        assertTrue("shot judged", emu.waitFor(20000, () -> PoolGame.engine.state != 5));
        assertTrue("counted", PoolGame2.shotCount > 0);
    }
}
