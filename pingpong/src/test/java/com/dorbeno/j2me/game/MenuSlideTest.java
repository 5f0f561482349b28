/*
 * Drives the emulated game from the main menu into HELP and on to CREDITS, reading MenuCore's
 * static state to check an item's position before and after the menu's transition. Keys are
 * pressed only after transitionState reaches 1, so each choice lands on a menu that has finished
 * coming in.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A menu's items come in from off screen, one after another; the timed action then lets the player choose. */
public class MenuSlideTest {

    @Test
    public void helpItemsSlideInThenTheMenuTakesKeys() {
        Emulator e = Play.toMenu();
        e.press(Play.DOWN, 150);
        e.press(Play.FIRE, 0); // HELP
        // A menu with four items marks the help menu as current.
        assertTrue("help menu", e.waitFor(3000, () -> MenuCore.current instanceof Menu && ((Menu) MenuCore.current).items.size() == 4));
        MenuItem credits = (MenuItem) ((Menu) MenuCore.current).items.elementAt(3);
        assertTrue("CREDITS starts off screen", credits.bounds.left < 0);
        // transitionState 1 means the slide-in has ended, so CREDITS must now sit at or right of
        // the screen's left edge.
        assertTrue("then comes in", e.waitFor(3000, () -> MenuCore.transitionState == 1));
        assertTrue(credits.bounds.left >= 0);
        e.press(Play.DOWN, 150);
        e.press(Play.DOWN, 150);
        e.press(Play.FIRE, 0); // CREDITS
        assertTrue(e.waitFor(3000, () -> MenuCore.current instanceof com.dorbeno.j2me.lib.ui.menu.TextScreen));
    }
}
