package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The human raises over a bet: the action menu's third entry opens the slider, the pause menu is
 * left back to it (its hint), the amount is confirmed and booked, and no chip is lost.
 */
public class RaiseTest {

    static Object read(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The chips at the table: the stacks and the pot. */
    static int chips() {
        int sum = ((Chips) read(Game.class, "potManager")).amount;
        for (Player2 p : Game.players) {
            sum += p.stack.amount;
        }
        return sum;
    }

    /** The human's action menu (fold, check/call, bet/raise) waits for a choice. */
    static boolean humanTurn() {
        ListMenu menu = (ListMenu) read(GameController.class, "currentMessage");
        return Game.gameState == 0 && Game.activeSeat == 0 && Game.activeMenu == null && menu != null
                && Game.pendingMenuChoice < 0;
    }

    static String state() {
        return "state " + PokerGame.currentState + "/" + PokerGame.subState + " table " + Game.gameState + " seat "
                + Game.activeSeat + " bet " + Game.streetBet + " committed " + Game.players[0].committed + " plan "
                + java.util.Arrays.toString(Player2.plan) + " menu " + menu() + " slider " + Game.activeMenu
                + " choice " + Game.pendingMenuChoice + " players " + Game.players.length;
    }

    static ListMenu menu() {
        return (ListMenu) read(GameController.class, "currentMessage");
    }

    @Test
    public void raiseOverABet() {
        Play play = new Play().toMainMenu();
        PokerGame.raiseAmount = 9; // hands to win (its page's highest), so one won hand does not end the game
        assertTrue(play.startQuickGame());
        // the human folds (no showdown lost, which ends a game of one life) until a turn faces a bet
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end
                && !(humanTurn() && Game.streetBet > Game.players[0].committed && Player2.plan[2] == 4)) {
            if (humanTurn()) {
                for (int i = 0; i < 10 && menu() != null && menu().selectedIndex != 0; i++) {
                    play.emu.press(Play.LEFT, 300);
                }
                play.emu.press(Play.FIRE, 300); // fold
            } else if (!play.emu.waitFor(1500, RaiseTest::humanTurn)
                    && (Game.gameState == 8 || !Game.players[0].active)) {
                play.emu.press(Play.FIRE, 0); // deal on, the next hand
            }
        }
        assertTrue("a turn facing a bet: " + state(), humanTurn() && Game.streetBet > Game.players[0].committed);
        int total = chips();
        for (int i = 0; i < 10 && menu().selectedIndex != 2; i++) {
            play.emu.press(Play.RIGHT, 300);
        }
        assertEquals("raise entry", 2, menu().selectedIndex);
        for (int i = 0; i < 10 && !play.emu.waitFor(700, () -> Game.activeMenu != null); i++) {
            play.emu.press(Play.FIRE, 100);
        }
        assertTrue("the slider", Game.activeMenu != null);

        assertTrue("pause menu", play.pressUntil(Play.RIGHT_SOFT, 9));
        for (int i = 0; i < 10 && !play.emu.waitFor(700, () -> PokerGame.currentState == 8); i++) {
            play.emu.press(Play.FIRE, 100); // resume
        }
        assertTrue("back at the slider", play.emu.waitFor(5000,
                () -> PokerGame.currentState == 8 && GameController.screenState == 1 && Game.activeMenu != null));
        assertEquals("the slider's hint", 8, ((Byte) read(PokerGame.class, "hintId")).intValue());

        int acted = Game.players[0].actions;
        for (int i = 0; i < 10 && Game.activeMenu != null; i++) {
            play.emu.press(Play.FIRE, 300); // the amount
        }
        assertTrue("the raise is booked", play.emu.waitFor(20000, () -> Game.players[0].actions > acted));
        assertEquals("raised", 4, Game.players[0].action);
        assertTrue("no chip lost: " + total + " " + chips(), play.emu.waitFor(20000, () -> chips() == total));
    }
}
