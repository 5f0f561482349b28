package com.dorbeno.j2me.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;


/**
 * The in-game replay menu: after the break (multiplayer) the right soft key opens it, "break" plays the break
 * again from the history (the same shot: the balls come to rest where they did), and the left
 * soft key leaves the replay for the table as it was.
 */
public class ReplayTest {
    private static int[] table() {
        int[] t = new int[2 * Match.ballCount + 1];
        for (int i = 0; i < Match.ballCount; i++) {
            t[2 * i] = Match.ballPos[i][0];
            t[2 * i + 1] = Match.ballPos[i][1];
        }
        t[t.length - 1] = Match.activeMask;
        return t;
    }

    @Test
    public void theBreakIsPlayedAgainFromTheHistory() {
        Emulator emu = Play.multiplayerBreak();
        int[] afterBreak = table();

        // opening the menu selects the item above the last one: "break"
        Play.until(emu, -7, () -> GameScreen.historyPanel.items.indexOf(GameScreen.historyPanel.getSelected()) == 2);
        Play.until(emu, Play.FIRE, () -> Match.phase == 6);
        assertTrue("the break played again", emu.waitFor(40000, () -> Match.hitBall && !Match.isMoving()));
        assertArrayEquals(afterBreak, table());
        Play.until(emu, Play.LEFT_SOFT, () -> Match.phase == 5);
        assertArrayEquals(afterBreak, table());
    }
}
