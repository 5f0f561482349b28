/*
 * Seeds the unlock table, enters tier 0, sets the level to 3 and wins 6 to 2. It then checks that
 * the tier panel shows and that the unlocks read tier 1, world 3 and opponent 4. Finally it starts
 * a new game and confirms that tier 1 can now be chosen.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;

import game.engine.ScreenManager;
import game.engine.TribalGame;

import org.junit.Test;

/** Winning a tier's last level unlocks the next difficulty, which can then be chosen. */
public class TierUnlockTest {
    @Test
    public void lastLevelOfATierUnlocksTheNextTier() {
        Play p = new Play();
        // Overwrites entries 0 to 2 in one copy. The tier entry starts at 0 so that the asserts
        // below show it moved to 1.
        System.arraycopy(new int[]{3, 2, 0}, 0, Play.unlocked(), 0, 3);   // as after levels 1 and 2
        p.choose(TribalGame.mainMenu, 1);
        p.choose("modeMenu", 2);
        p.choose("teamMenu", 1);                          // tier 0
        p.until("level card", () -> ScreenManager.currentScreen == Play.screen("levelScreen"));
        // This is set while the level card is shown, before FIRE, so the match that follows is
        // level 3.
        TribalGame.level = 3;                             // its last level
        p.pressUntil("opponent card", Play.FIRE, () -> ScreenManager.currentScreen == Play.screen("statsScreen"));
        p.pressUntil("match", Play.FIRE, () -> GameApp.mode == 2);
        p.finishMatch(6, 2);
        p.until("tier done", () -> ScreenManager.currentScreen == Play.screen("tierPanel"));
        assertEquals("tier 1 open", 1, Play.unlocked()[2]);
        assertEquals("the next tier's first world", 3, Play.unlocked()[1]);
        assertEquals("and opponent", 4, Play.unlocked()[0]);
        p.pressUntil("back to the menus", Play.FIRE, () -> ScreenManager.currentScreen == TribalGame.mainMenu);
        // Item 1 asks first here, so pressUntil answers the question with FIRE before the mode
        // menu shows.
        p.choose(TribalGame.mainMenu, 1);                 // a new game (asks first)
        p.pressUntil("mode menu", Play.FIRE, () -> ScreenManager.currentScreen == Play.screen("modeMenu"));
        p.choose("modeMenu", 2);
        p.choose("teamMenu", 2);                          // tier 1 now plays
        p.until("its level card", () -> ScreenManager.currentScreen == Play.screen("levelScreen"));
        assertEquals(1, TribalGame.tier);
    }
}
