package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.test.Emulator;

/** A table chosen from the tables list is a new table; the quick game's save stays as it was. */
public class TableListTest {

    /** Folds (if the human gets a turn) and waits for the hand's end. */
    static void foldHand(Play play) {
        assertTrue(play.emu.waitFor(15000, () -> GameState.screen == 20 || TableRulesTest.toAct()));
        if (GameState.screen != 20) {
            play.pick(2);
        }
        assertTrue(play.pressUntil(Play.FIRE, () -> GameState.screen == 20));
    }

    @Test
    public void tableLeavesQuickSave() throws Exception {
        Play play = new Play().toMainMenu(0).startQuickGame();
        foldHand(play);
        byte[] quick = Emulator.records("GAME_QUICK")[0];
        assertNotNull(quick);
        assertTrue(play.pressUntilState(Play.LEFT_SOFT, 6));
        play.choose(5); // quit
        assertTrue(play.reach(11));
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.reach(4));

        // help, tables: the second of the seven, a new table of six
        play.choose(5);
        play.choose(3);
        play.choose(1);
        assertTrue(play.emu.waitFor(15000, () -> Hud.state == 1 && GameState.players != null));
        assertEquals(3, GameState.mode);
        assertEquals(6, GameState.players.length);
        assertEquals(1, GameState.handsPlayed);
        foldHand(play);
        assertArrayEquals("the quick game's save", quick, Emulator.records("GAME_QUICK")[0]);
    }
}
