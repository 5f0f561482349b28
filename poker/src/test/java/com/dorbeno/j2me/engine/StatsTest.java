package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stats page's hand counters: counted at the showdown, saved on pause and at the game's end, read by the profile. */
public class StatsTest {

    @Test
    public void handTypesCountedAndKept() {
        Play play = new Play().toMainMenu(0).startQuickGame();
        for (int i = 0; i < 20 && GameState.screen != 20; i++) { // call to the showdown
            if (play.emu.waitFor(15000, () -> GameState.screen == 20 || GameState.awaiting && GameState.currentSeat == 0)
                    && GameState.screen != 20) {
                play.emu.press(Play.FIRE, 600);
            }
        }
        assertEquals(20, GameState.screen);
        Player me = GameState.players[0];
        assertTrue(me.inPlay);
        assertEquals(1, me.handTypeTotal);
        int[] counts = me.handTypeCounts();
        int type = me.hand.handType >= 1 && me.hand.handType <= 7 ? me.hand.handType : 0;
        assertEquals(1, counts[type]); // the slot of its type (or the total, for other types)

        // pause (saves the stats), quit to the main menu: the profile reads them back
        assertTrue(play.pressUntilState(Play.LEFT_SOFT, 6));
        play.choose(5);
        assertTrue(play.reach(11));
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.reach(4));
        assertEquals(1, GameState.profile.handTypeTotal);
        assertEquals(1, GameState.profile.handTypeCounts()[type]);
        assertTrue(GameState.profile.showdowns >= 1);

        int calls = GameState.profile.calls;
        assertTrue(calls >= 1); // the human called the big blind at least

        // the saved quick game goes on (with the stats so far) and ends with the human out of
        // chips: the stats are kept
        play.choose(0); // quick game: the saved one is offered
        assertTrue(play.reach(20));
        play.choose(0); // continue
        assertTrue(play.emu.waitFor(15000, () -> Hud.state == 1 && GameState.players != null));
        assertTrue(play.emu.waitFor(15000, () -> GameState.screen == 20 || TableRulesTest.toAct()));
        if (GameState.screen != 20) {
            play.pick(2); // fold
        }
        assertTrue(play.pressUntil(Play.FIRE, () -> GameState.screen == 20));
        int hands = GameState.totalHands;
        GameState.players[0].stack.amount = 0; // shortcut: the human has lost his chips
        play.emu.press(Play.FIRE, 600);
        assertTrue("back at the menu", play.reach(4));
        assertEquals(2, hands);
        assertEquals(hands, GameState.totalHands); // as the profile read it back
        assertTrue(GameState.profile.calls >= calls);
        assertTrue("the first table's showdown kept", GameState.profile.handTypeTotal >= 1);
    }
}
