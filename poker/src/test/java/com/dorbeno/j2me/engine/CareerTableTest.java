/*
 * Drives the game by key presses from the main menu into the career settings, raises the chip
 * amount one step, starts the table and checks that Settings.amount and player 1's stack plus
 * total bet both equal 20000. The menu helper reads GameController's private static currentMenu by
 * reflection, so each press loop can wait on the selected index or item id.
 */
package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The career's table (main menu line 3): its settings menu sets the chips the players sit down with. */
public class CareerTableTest {

    /**
     * Any reflection failure is rethrown unchecked, so the test fails at once instead of polling a
     * null menu.
     */
    static MenuEntry menu() {
        try {
            java.lang.reflect.Field f = GameController.class.getDeclaredField("currentMenu");
            f.setAccessible(true);
            return (MenuEntry) f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void amountFromSettings() {
        Play play = new Play().toMainMenu(0);
        play.choose(2); // career
        // The branch lets the test go on whether or not state 14 is reached.
        if (play.reach(14)) {
            play.choose(2); // name as it is
        }
        assertTrue("settings", play.reach(15));
        assertTrue(play.pressUntil(Play.DOWN, () -> menu().selectedIndex == 1)); // amount: 10,000
        assertTrue(play.pressUntil(Play.FIRE, () -> menu().itemId == 18));
        assertTrue(play.pressUntil(Play.UP, () -> MenuEntry.itemState[18] == 22)); // one step up
        assertTrue(play.pressUntil(Play.FIRE, () -> menu().itemId == 33));
        assertEquals(20000, Settings.amount);

        assertTrue(play.pressUntil(Play.DOWN, () -> menu().selectedIndex == 5)); // start
        // Waits until the HUD is in state 1 and the players exist before reading their stacks.
        assertTrue(play.pressUntil(Play.FIRE, () -> Hud.state == 1 && GameState.players != null));
        assertEquals(0, GameState.mode);
        assertEquals(20000, GameState.players[1].stack.amount + GameState.players[1].totalBet);
    }
}
