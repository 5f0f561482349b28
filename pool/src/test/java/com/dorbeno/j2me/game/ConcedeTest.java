package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Conceding the rack before any shot: the player on turn gives the frame to the other. */
public class ConcedeTest {
    @Test
    public void concedingGivesTheFrameAway() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 4);          // MULTIPLAYER: two players pass the phone
        Play.pick(emu, 1);          // UK 8-ball
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        Play.fireUntil(emu, 2);     // past the toss to the breaker's aim
        int conceder = PoolGame2.activePlayer;
        Play.openGameMenu(emu);
        Play.pickGameMenu(emu, 3);  // CONCEDE
        Play.yes(emu);
        assertTrue("frame over", emu.waitFor(5000, () -> PoolGame.engine.state == 12));
        assertTrue("the game menu closed", !PoolGame.isShowingHelp);
        assertEquals("PLAYER " + (2 - conceder) + " WINS", 1 - conceder, PoolGame2.lastTurnResult);
        assertEquals("the frame is the other's", 1, PoolGame.framesWon[1 - conceder]);
    }
}
