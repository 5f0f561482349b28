package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** US 8-ball against the computer: play goes on past a pot's message, and the legally potted 8 wins the frame. */
public class UsEightBallFrameTest {
    @Test
    public void theFrameGoesOnPastAPotToItsWinner() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH
        Play.pick(emu, 1);          // EASY: a pro that seldom runs out
        Play.pick(emu, 2);          // US 8-ball
        emu.press(Play.FIRE, 500);  // the opponent on show
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        // The first pot picks the groups ("... IS ON SPOTS"); fire (or the clock) dismisses it.
        // Then on to the player's aim (breaking at full power: 2 held on the power bar).
        int last = -1, after = -1;
        long end = System.currentTimeMillis() + 240000;
        while (!(after != -1 && PoolGame.engine.state == 2 && PoolGame2.activePlayer == 0) && System.currentTimeMillis() < end) {
            int st = PoolGame.engine.state;
            if (st == 12) {  // the frame ended before the player aimed past a pot (the 8 on the break, a run-out): on to the next
                after = -1;
                last = st;
                if (PoolGame.screenState == 0 && PoolGame.engine.stateTime > 65536) {
                    emu.press(Play.FIRE, 500);
                }
                Emulator.sleep(10);
                continue;
            }
            if (last == 15 && st != 15 && after == -1) {
                after = st == 1 || PoolGame.engine.previousState == 1 ? 1 : st;  // play, or the shot it led to
            }
            last = st;
            if (st == 4 && PoolGame2.activePlayer == 0 && PoolGame.screenState == 0) {
                emu.display().keyPressed(50);
                Emulator.sleep(1500);
                emu.display().keyReleased(50);
            }
            if (PoolGame.screenState == 0 && st != 5
                    && (PoolGame2.activePlayer == 0 || st == 21 || st == 0 || st == 6 || st == 15 || st == 17)) {
                emu.press(Play.FIRE, 300);
            } else {
                Emulator.sleep(10);
            }
        }
        assertEquals("play follows the pot's message, not the intro and toss", 1, after);
        assertEquals("the player aims", 2, PoolGame.engine.state);
        // Shortened: the table as a player reaches it with both groups potted, the 8 left near
        // the top right corner and the cue ball 12 units behind it on the line of aim.
        int won = PoolGame.framesWon[0];
        int angle = PoolGame.pocketRadius << 8, len = 12 << 16;
        int[][] pos = PoolGame2.ballPositions;
        PoolGame2.activeBallMask = 0x101;
        pos[8][0] = 20 << 16;
        pos[8][1] = 42 << 16;
        pos[0][0] = pos[8][0] + MathUtil.mul(MathUtil.sin(angle), len);
        pos[0][1] = pos[8][1] - MathUtil.mul(MathUtil.sin(angle + 4194304), len);
        for (int i = 0; i < 6 && PoolGame.engine.state != 5; i++) {
            emu.waitFor(3000, () -> PoolGame.screenState == 0);
            emu.press(Play.FIRE, 400);  // aim, spin, power
        }
        assertTrue("frame over", emu.waitFor(30000, () -> PoolGame.engine.state == 12));
        // The 8 potted legally once the player's group is off the table: the player wins the frame.
        assertEquals("YOU WIN", 0, PoolGame2.lastTurnResult);
        assertEquals("the frame is the player's", won + 1, PoolGame.framesWon[0]);
    }
}
