package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Straight pool against the computer: the points a visit scores still stand when the next turn starts. */
public class StraightPoolTest {
    @Test
    public void theScoreStaysAcrossTurns() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH
        Play.pick(emu, 3);          // HARD: a pro that pots
        Play.pick(emu, 4);          // straight pool
        emu.press(Play.FIRE, 500);  // the opponent on show
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        // The player breaks at full power (2 held on the power bar: a legal break), fires through
        // each step and passes the results, until a turn starts after a result with points on the board.
        boolean kept = false;
        long end = System.currentTimeMillis() + 240000;
        while (!kept && System.currentTimeMillis() < end) {
            PoolGame2 engine = PoolGame.engine;
            int st = engine.state;
            kept = st == 1 && engine.previousState == 6 && PoolGame2.playerScores[0] + PoolGame2.playerScores[1] > 0;
            if (st == 4 && PoolGame2.activePlayer == 0 && PoolGame.screenState == 0) {
                emu.display().keyPressed(50);
                Emulator.sleep(1500);
                emu.display().keyReleased(50);
            }
            if (!kept && PoolGame.screenState == 0 && st != 5
                    && (PoolGame2.activePlayer == 0 || st == 21 || st == 0 || st == 6 || st == 17)) {
                emu.press(Play.FIRE, 300);
            } else {
                Emulator.sleep(100);
            }
        }
        assertTrue("a visit's points stand on the next turn", kept);
    }
}
