/*
 * Drives a solo match from the main menu through the pause menu and back. It checks that the first
 * main-menu item is disabled before any match exists and that it later resumes the paused match.
 * It also checks that the new-game item opens a question before the mode menu.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.engine.BaseballScreen;
import game.engine.ScreenManager;
import game.engine.TribalGame;

import org.junit.Test;

/** Title, main menu, play or resume the match, a new game only after confirming. */
public class MenuTest {
    @Test
    public void resumeAndConfirmNewGame() {
        Play p = new Play();
        // The cast reads item 0's disabled flag directly from the menu's items vector.
        assertTrue("nothing to continue yet", ((game.engine.ClippedWidget) TribalGame.mainMenu.items.elementAt(0)).disabled);
        p.startSolo();
        p.dismissPrompt();
        p.pause();
        p.choose(BaseballScreen.menu, 3);             // quit to menu
        p.until("back at the menu", () -> GameApp.mode == 1 && ScreenManager.currentScreen == TribalGame.mainMenu);
        assertTrue(BaseballScreen.isInPlay());
        p.choose(TribalGame.mainMenu, 0);             // continue
        p.until("match resumed", () -> GameApp.mode == 2);
        p.pause();
        p.choose(BaseballScreen.menu, 3);
        p.until("menu", () -> ScreenManager.currentScreen == TribalGame.mainMenu);
        p.choose(TribalGame.mainMenu, 1);             // new game asks first
        // ScreenManager.menu being current means a question is on screen instead of the mode menu;
        // FIRE then answers it.
        assertEquals(ScreenManager.menu, ScreenManager.currentScreen);
        p.pressUntil("mode menu", Play.FIRE, () -> ScreenManager.currentScreen == Play.field(TribalGame.class, "modeMenu"));
        assertFalse(TribalGame.tierChosen);
    }
}
