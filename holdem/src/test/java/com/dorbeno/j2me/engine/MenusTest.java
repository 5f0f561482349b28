/*
 * Walks the main menu by key presses through Play. PokerGame.currentState 7 is the main menu, 10
 * the about page, 11 a text page or question, and 0 the exit. Menu ids from SettingsTest.menu, 37
 * for help and 39 for info, confirm which submenu is open.
 */
package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu: about (credits), help with the hand ranks and the info page, exit with its question. */
public class MenusTest {

    /**
     * Each press waits 300 ms so the menu can move its selection before the next key.
     */
    static void down(Play play, int n) {
        for (int i = 0; i < n; i++) {
            play.emu.press(Play.DOWN, 300);
        }
    }

    @Test
    public void aboutHandRanksExit() {
        Play play = new Play().toMainMenu();
        down(play, 4);
        play.emu.press(Play.FIRE, 100);
        assertTrue("about", play.reach(10));
        play.emu.press(Play.LEFT_SOFT, 800);
        assertTrue(play.reach(7));

        down(play, 3);
        play.emu.press(Play.FIRE, 800); // help
        play.emu.press(Play.FIRE, 800); // hand ranks
        assertTrue("hand ranks page", play.reach(11));
        play.emu.press(Play.LEFT_SOFT, 800);
        play.emu.press(Play.LEFT_SOFT, 800);
        assertTrue(play.reach(7));

        // The selection stays where the earlier visits left it, so moving to index 0 first makes
        // the next count absolute.
        assertTrue(SettingsTest.pressUntil(play, Play.UP, () -> SettingsTest.current().getSelectedIndex() == 0));
        assertTrue(SettingsTest.pressUntil(play, Play.DOWN, () -> SettingsTest.current().getSelectedIndex() == 3));
        assertTrue("help", SettingsTest.pressUntil(play, Play.FIRE, () -> SettingsTest.menu() == 37));
        assertTrue(SettingsTest.pressUntil(play, Play.DOWN, () -> SettingsTest.current().getSelectedIndex() == 2));
        assertTrue("info", SettingsTest.pressUntil(play, Play.FIRE, () -> SettingsTest.menu() == 39));
        assertTrue("info page", SettingsTest.pressUntil(play, Play.FIRE, () -> PokerGame.currentState == 11));
        // Leaving the info page lands on menu 23 or 24, and the test accepts either one.
        assertTrue(SettingsTest.pressUntil(play, Play.LEFT_SOFT, () -> SettingsTest.menu() >= 23 && SettingsTest.menu() <= 24));

        // These six presses count from the selection left by the help visit.
        down(play, 6);
        play.emu.press(Play.FIRE, 800); // exit
        assertTrue("exit question", play.reach(11));
        play.emu.press(Play.FIRE, 800); // yes
        assertTrue("exit", play.reach(0));
    }
}
