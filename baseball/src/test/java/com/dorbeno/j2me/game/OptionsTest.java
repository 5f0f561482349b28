/*
 * Walks the options, help, credits and about entries from the main menu, using RIGHT_SOFT as the
 * back key. It switches to the second of two languages and checks a string in it, then checks that
 * each page opens and that back returns to the expected menu.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.engine.ScreenManager;
import game.engine.Strings;
import game.engine.TribalGame;

import org.junit.Test;

/** Language choice, help, credits and about pages, each left with the back key. */
public class OptionsTest {
    @Test
    public void languageHelpCreditsAbout() {
        Play p = new Play();
        assertEquals(2, Strings.count);
        p.choose(TribalGame.mainMenu, 2);                 // options
        p.choose("leftMenu", 1);                          // language
        // Item 2 of this menu is expected to set locale index 1.
        p.choose("teamSelectMenu", 2);                    // the second language
        assertEquals(1, Strings.locale);
        // String 17 is read through the new locale, so this passes only if lookups now use the
        // second table.
        assertEquals("PLAY*", Strings.get(17));
        p.pressUntil("main menu", Play.RIGHT_SOFT, () -> ScreenManager.currentScreen == TribalGame.mainMenu); // back
        p.choose(TribalGame.mainMenu, 3);                 // help
        p.choose("rightMenu", 1);
        p.until("help page", () -> ScreenManager.currentScreen == Play.screen("helpPanel"));
        // Back from the help page lands on the help menu, not the main menu, so credits is chosen
        // there.
        p.pressUntil("help menu", Play.RIGHT_SOFT, () -> ScreenManager.currentScreen == Play.screen("rightMenu"));
        p.choose("rightMenu", 2);                         // credits
        p.until("credits page", () -> ScreenManager.currentScreen == Play.screen("creditsPanel"));
        // The line count is the laid-out body height divided by one text line's height. For
        // example, 240 pixels at 12 pixels a line gives 20 lines, which passes the check below.
        int lines = ((game.engine.Panel) Play.screen("creditsPanel")).body.content.height / ScreenManager.textFont.lineHeight();
        assertTrue("credits text, " + lines + " lines", lines > 10);
        p.pressUntil("main menu", Play.RIGHT_SOFT, () -> ScreenManager.currentScreen == TribalGame.mainMenu);
        p.choose(TribalGame.mainMenu, 4);                 // about
        p.until("about page", () -> ScreenManager.currentScreen == Play.screen("aboutPanel"));
        p.pressUntil("main menu", Play.RIGHT_SOFT, () -> ScreenManager.currentScreen == TribalGame.mainMenu);
    }
}
