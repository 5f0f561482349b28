package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A hand won before the flop (all the others fold): the stats are saved and read back whole. */
public class FoldWinStatsTest {

    @Test
    public void preFlopWinKeepsTheStats() {
        Play play = new Play().toMainMenu(0).startQuickGame();
        assertTrue(play.humanToAct());
        assertEquals(0, GameState.street);
        for (int i = 1; i < GameState.players.length; i++) {
            GameState.players[i].inPlay = false; // shortcut: the others fold
        }
        assertTrue(play.emu.waitFor(15000, () -> GameState.screen == 8 || GameState.screen == 20));
        assertEquals(0, GameState.winner);
        Player me = GameState.players[0];
        int won = me.handsWon, calls = me.calls, folds = me.folds, handTypes = me.handTypeTotal;
        assertTrue(won >= 1);

        // pause (saves the stats), quit to the main menu: the profile reads them back
        assertTrue(play.pressUntilState(Play.LEFT_SOFT, 6));
        play.choose(5);
        assertTrue(play.reach(11));
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.reach(4));
        assertEquals(won, GameState.profile.handsWon);
        assertEquals(calls, GameState.profile.calls);
        assertEquals(folds, GameState.profile.folds);
        assertEquals(handTypes, GameState.profile.handTypeTotal);
        assertNull("no best hand of two cards", GameState.profile.history[0]);
    }
}
