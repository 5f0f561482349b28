package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stats page's money and streak lines: a won hand shows there after the game is left. */
public class StatsPageTest {

    /** The page's value lines (its second column), as shown. */
    static String[] shownValues() {
        try {
            java.lang.reflect.Field f = GameController.class.getDeclaredField("listLines");
            f.setAccessible(true);
            return new String(((char[][]) f.get(null))[1]).split(" \n \n");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Card[][] shownCards() {
        try {
            java.lang.reflect.Field f = GameController.class.getDeclaredField("activeCards");
            f.setAccessible(true);
            return (Card[][]) f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void moneyAndStreaksShown() {
        Play play = new Play().toMainMenu(0).startQuickGame();
        assertTrue(play.humanToAct());
        InGameTest.cheat(play, 51); // always win
        assertTrue(GameState.alwaysWin);
        play.emu.press(Play.LEFT, 300); // the code's 6 keys moved the open menu: back to "call"
        play.emu.press(Play.LEFT, 300);
        // call to the showdown; the first hand's stacks are even, so the human wins every chip bet
        for (int i = 0; i < 20 && GameState.screen != 8 && GameState.screen != 20; i++) {
            if (play.emu.waitFor(15000, () -> GameState.screen == 8 || GameState.screen == 20 || TableRulesTest.toAct())
                    && TableRulesTest.toAct()) {
                play.emu.press(Play.FIRE, 600);
            }
        }
        assertEquals(0, GameState.winner);
        boolean dealt = GameState.board.length == 5; // a showdown, not a win by the others' folds
        int won = 0;
        for (int i = 0; i < GameState.players.length; i++) {
            won += GameState.players[i].totalBet;
        }

        // pause (saves the stats), quit to the main menu, and the stats page
        assertTrue(play.pressUntilState(Play.LEFT_SOFT, 6));
        play.choose(5);
        assertTrue(play.reach(11));
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.reach(4));
        play.choose(3); // stats
        play.choose(0); // statistics
        assertTrue(play.emu.waitFor(8000, () -> GameController.currentState == 11 || GameController.currentState == 12));
        String[] values = shownValues();
        assertEquals("money won", GameState.formatMoney(won), values[7].trim());
        assertEquals("biggest win", GameState.formatMoney(won), values[8].trim());
        assertEquals("longest winning streak", "1", values[9].trim());
        assertEquals("longest losing streak", "0", values[10].trim());

        // the best hands page shows the won hand's five cards as they were
        assertTrue(play.pressUntilState(Play.FIRE, 4));
        play.choose(3); // stats
        play.choose(1); // best hands
        assertTrue(play.emu.waitFor(8000, () -> GameController.currentState == 11 || GameController.currentState == 12));
        if (dealt) {
            PokerHand best = GameState.profile.history[0];
            Card[] shown = shownCards()[0];
            for (int j = 0; j < 5; j++) {
                assertEquals(best.getCard(j).rank, shown[j].rank);
                assertEquals(best.getCard(j).suit, shown[j].suit);
            }
        }
    }
}
