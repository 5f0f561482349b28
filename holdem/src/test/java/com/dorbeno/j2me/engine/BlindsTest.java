package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Blinds that rise every ten hands (the setting's second entry) rise; the human folds each hand
 * and deals on, which plays the rest of the hand at once.
 */
public class BlindsTest {

    @Test
    public void blindsRiseAndDealOnIsQuick() {
        Play play = new Play().toMainMenu();
        PokerGame.raiseAmount = 9; // hands to win (its page's highest), so a won hand does not end the game
        ListMenu.itemStates[20] = 1; // blinds rise: every ten hands
        // play, quick game, its rules page, the new-game question, to the opponent list
        for (int i = 0; i < 6 && !(PokerGame.currentState == 8 && PokerGame.subState == 1); i++) {
            play.emu.press(Play.FIRE, 100);
            play.emu.waitFor(700, () -> PokerGame.currentState == 8 && PokerGame.subState == 1);
        }
        // two opponents (a fold leaves a hand to deal on), then the first venue
        for (int i = 0; i < 10 && PokerGame.selectedCount == 0; i++) {
            play.emu.press(Play.FIRE, 500);
        }
        for (int i = 0; i < 10 && PokerGame.selectedItem != 1; i++) {
            play.emu.press(Play.DOWN, 500);
        }
        for (int i = 0; i < 10 && PokerGame.selectedCount == 1; i++) {
            play.emu.press(Play.FIRE, 500);
        }
        for (int i = 0; i < 10 && !play.emu.waitFor(400, () -> PokerGame.subState == 2); i++) {
            play.emu.press(Play.RIGHT_SOFT, 100);
        }
        for (int i = 0; i < 10 && !play.emu.waitFor(700, () -> PokerGame.subState != 2); i++) {
            play.emu.press(Play.FIRE, 100);
        }
        assertTrue("table", play.emu.waitFor(15000, () -> GameController.screenState == 1 && Game.players != null));
        assertEquals("two opponents", 3, Game.players.length);
        assertTrue("blinds posted", play.emu.waitFor(20000, () -> Game.bigBlind > 0 && Game.gameState == 0));
        int big = Game.bigBlind;
        long slowest = 0;
        int dealtOn = 0;
        long end = System.currentTimeMillis() + 400000;
        while (System.currentTimeMillis() < end && Game.bigBlind <= big) {
            if (RaiseTest.humanTurn()) {
                for (Player2 p : Game.players) { // before the flop: every hand's small blind is posted
                    assertTrue("small blind of hand " + Game.handSequence, Game.pot.getCards().length > 0 || !p.hasSmallBlind || p.totalBet > 0);
                }
                for (char[] item : items(RaiseTest.menu())) { // each action has its own arrows only
                    String label = new String(item);
                    assertTrue(label, label.indexOf('<') == label.lastIndexOf('<') && label.indexOf('>') == label.lastIndexOf('>'));
                }
                for (int i = 0; i < 10 && RaiseTest.menu() != null && RaiseTest.menu().selectedIndex != 0; i++) {
                    play.emu.press(Play.LEFT, 300);
                }
                play.emu.press(Play.FIRE, 300); // fold
            } else if (!Game.players[0].active && Game.gameState < 7 && Game.gameState != 2
                    && Game.pot.getCards().length == 0) {
                // folded before the flop with the hand going on: deal on
                long start = System.currentTimeMillis();
                for (int i = 0; i < 60 && !play.emu.waitFor(300, () -> Game.gameState >= 7); i++) {
                    play.emu.press(Play.FIRE, 0);
                }
                slowest = Math.max(slowest, System.currentTimeMillis() - start);
                dealtOn++;
            } else if (!play.emu.waitFor(1500, RaiseTest::humanTurn) && Game.gameState == 8) {
                play.emu.press(Play.FIRE, 0); // the next hand
            }
        }
        assertTrue("the blinds rose from " + big + " after " + Game.handSequence + " hands", Game.bigBlind > big);
        assertTrue("dealt on", dealtOn > 0);
        assertTrue("deal on plays the hand at once: " + slowest + " ms", slowest < 5000);
    }

    static char[][] items(ListMenu menu) {
        try {
            java.lang.reflect.Field f = ListMenu.class.getDeclaredField("items");
            f.setAccessible(true);
            return (char[][]) f.get(menu);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
