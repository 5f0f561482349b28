/*
 * Plays a full two-player killer frame, pressing fire whenever the screen is ready and the engine
 * is not in state 5, for up to four minutes until state 12. The player at zero lives is the loser;
 * the other must still have lives, be lastTurnResult and hold the only frame won.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Killer for two: each shot that pots nothing costs a life for good; the one left with lives wins the frame. */
public class KillerTest {
    @Test
    public void theLastPlayerWithLivesWins() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 4);          // MULTIPLAYER
        Play.pick(emu, 5);          // killer
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        Play.fireUntil(emu, 19);    // the player count
        // Eight DOWN presses bring the count to its least, 2.
        for (int i = 0; i < 8; i++) {
            emu.press(Play.DOWN, 100);
        }
        assertEquals(2, PoolGame2.playerCount);
        emu.press(Play.FIRE, 100);
        long end = System.currentTimeMillis() + 240000;
        while (PoolGame.engine.state != 12 && System.currentTimeMillis() < end) {
            if (PoolGame.screenState == 0 && PoolGame.engine.state != 5) {
                emu.press(Play.FIRE, 300);
            } else {
                Emulator.sleep(100);
            }
        }
        assertEquals("frame over", 12, PoolGame.engine.state);
        // If player 0 still has lives, player 1 is taken as out, which the next assert checks.
        int out = PoolGame2.playerScores[0] == 0 ? 0 : 1;
        assertEquals("a player is out", 0, PoolGame2.playerScores[out]);
        assertTrue("the other has lives", PoolGame2.playerScores[1 - out] > 0);
        // lastTurnResult holds the winner's 0-based index; the message shows it 1-based.
        assertEquals("PLAYER " + (2 - out) + " WINS", 1 - out, PoolGame2.lastTurnResult);
        assertEquals("the frame is the winner's", 1, PoolGame.framesWon[1 - out]);
    }
}
