package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.test.Emulator;

/** A quick game is saved after each hand; leaving and choosing quick game again continues it. */
public class ContinueTest {

    /** Each seat's chips; with blinds, what it held before this hand's bets. */
    static int[] stacks(boolean withBets) {
        int[] s = new int[GameState.players.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = GameState.players[i].stack.amount + (withBets ? GameState.players[i].totalBet : 0);
        }
        return s;
    }

    @Test
    public void foldSaveAndContinue() throws Exception {
        Play play = new Play().toMainMenu(0).startQuickGame();
        assertTrue(play.humanToAct());
        play.pick(2); // fold
        assertTrue(play.emu.waitFor(5000, () -> !GameState.players[0].inPlay));
        play.emu.press(Play.FIRE, 600); // the others play the hand out
        assertTrue(play.emu.waitFor(20000, () -> GameState.screen == 20));
        assertNotNull(Emulator.records("GAME_QUICK"));
        int[] saved = stacks(false);

        assertTrue(play.pressUntilState(Play.LEFT_SOFT, 6));
        play.choose(5); // quit
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.reach(4));
        assertTrue(GameState.players == null);

        play.choose(0); // quick game: a saved one is offered
        assertTrue(play.reach(20));
        play.choose(0); // continue
        assertTrue(play.emu.waitFor(15000, () -> Hud.state == 1 && GameState.players != null));
        assertArrayEquals(saved, stacks(true));
    }
}
