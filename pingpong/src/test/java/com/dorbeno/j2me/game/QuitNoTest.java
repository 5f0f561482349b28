/*
 * Quits from the main menu, answers NO, then waits until the same Menu object is current again
 * with its transition done. It checks every one of its five items against the screen edges. Only
 * then does it press START to reach the opponent picker.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** NO on "are you sure you want to quit?" brings the main menu's items back on screen; START then starts. */
public class QuitNoTest {

    @Test
    public void noBringsTheMenuItemsBackAndStartStarts() {
        Emulator e = Play.toMenu();
        Menu menu = (Menu) MenuCore.current;
        assertEquals("START, HELP, ABOUT, LANGUAGE, QUIT", 5, menu.items.size());
        // QUIT is the fifth item, four DOWN steps from START.
        for (int i = 0; i < 4; i++) e.press(Play.DOWN, 200); // QUIT
        e.press(Play.FIRE, 300);
        assertTrue("are you sure?", e.waitFor(3000, () -> MenuCore.current == MenuCore.dialogScreen));
        e.press(Play.RIGHT_SOFT, 300); // NO
        // Polls until the menu is current with transitionState 1 and each label lies fully between
        // the left edge and GameCore.screenWidth. An item still left of zero or past the right
        // edge keeps the wait going.
        assertTrue("the five items on screen", e.waitFor(5000, () -> {
            if (MenuCore.current != menu || MenuCore.transitionState != 1) return false;
            for (int i = 0; i < 5; i++) {
                MenuItem item = (MenuItem) menu.items.elementAt(i);
                if (item.bounds.left < 0 || item.bounds.left + item.label.getWidth() > GameCore.screenWidth) return false;
            }
            return true;
        }));
        // FIRE repeats, up to ten times, until the picker is current, since one press may stop on
        // the quick match page first.
        for (int i = 0; i < 10 && !e.waitFor(300, () -> MenuCore.current instanceof OpponentSelectScreen); i++) {
            e.press(Play.FIRE, 300); // START, then OK on the quick match page
        }
        assertTrue("opponent picker", MenuCore.current instanceof OpponentSelectScreen);
    }
}
