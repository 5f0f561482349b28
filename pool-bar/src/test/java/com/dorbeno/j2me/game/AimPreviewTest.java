package com.dorbeno.j2me.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Aiming: the aim preview runs the shot ahead to draw its lines and leaves the table as it was;
 * no ball the preview's cue ball meets is moved by aiming.
 */
public class AimPreviewTest {
    static int[] table() {
        int[] balls = new int[2 * Match.ballCount];
        for (int i = 1; i < Match.ballCount; i++) {
            balls[2 * i] = Match.ballPos[i][0];
            balls[2 * i + 1] = Match.ballPos[i][1];
        }
        return balls;
    }

    @Test
    public void aimingMovesNoBall() {
        Emulator emu = Play.multiplayerBreak();
        assertTrue("the balls at rest", emu.waitFor(20000, () -> !Match.isMoving()));
        int[] before = table();
        Play.until(emu, Play.FIRE, () -> Match.phase == 1);
        // the aim swept round the table, the preview run at each rest
        for (int i = 0; i < 24; i++) {
            emu.press(-3, 250);
            Emulator.sleep(200);
            assertArrayEquals("the table while aiming", before, table());
        }
    }
}
