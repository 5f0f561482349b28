/*
 * Chooses killer in multiplayer and checks mode 4 and nominationMode 0, which Play.mine treats as
 * every turn being the player's. At the player-count screen it presses UP eight times to reach the
 * ceiling of eight, then DOWN once to seven. The seventh player's name and three lives are then
 * checked.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Killer pool for up to eight players passing the phone. */
public class MultiplayerTest {
    @Test
    public void killerForEightPlayers() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 4);          // MULTIPLAYER
        Play.pick(emu, 5);          // 5th game type: killer
        assertEquals(4, PoolGame.selectedMode);
        assertEquals(0, PoolGame2.nominationMode);
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        Play.fireUntil(emu, 19);    // intro, then the player count
        // Eight presses must leave the count at 8 however many are needed to get there.
        for (int i = 0; i < 8; i++) {
            emu.press(Play.UP, 100);
        }
        assertEquals("at most eight", 8, PoolGame2.playerCount);
        emu.press(Play.DOWN, 100);
        assertEquals(7, PoolGame2.playerCount);
        emu.press(Play.FIRE, 100);
        assertTrue("first turn", emu.waitFor(3000, () -> PoolGame.engine.state == 1));
        assertEquals("P.SEVEN", PoolGame.playerNames[6]);
        assertEquals("three lives each", 3, PoolGame2.playerScores[6]);
    }
}
