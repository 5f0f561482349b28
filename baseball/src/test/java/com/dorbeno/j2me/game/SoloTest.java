/*
 * Opens the world menu in solo mode and checks that a locked world brings a notice and FIRE
 * returns to the world menu. After the unlock entry is raised, the same item opens the opponent
 * card at level 2 and starts a match at stage 2.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.engine.ScreenManager;
import game.engine.TribalGame;

import org.junit.Test;

/** Solo: four worlds, only the unlocked ones can be played. */
public class SoloTest {
    @Test
    public void lockedWorldIsRefusedUnlockedOnePlays() {
        Play p = new Play();
        p.choose(TribalGame.mainMenu, 1);
        p.choose("modeMenu", 1);
        assertEquals(0, TribalGame.mode);
        p.choose("worldMenu", 3);                       // world 2 is still locked
        // choose returns once the screen changes, here to the notice rather than the opponent
        // card.
        assertEquals("locked notice", ScreenManager.menu, ScreenManager.currentScreen);
        p.pressUntil("notice closed", Play.FIRE, () -> ScreenManager.currentScreen == Play.screen("worldMenu"));
        // Raising entry 1 to 2 is what lets the same item be accepted below.
        Play.unlocked()[1] = 2;                         // as a won campaign level leaves it
        p.choose("worldMenu", 3);
        p.until("opponent card", () -> ScreenManager.currentScreen == Play.field(TribalGame.class, "statsScreen"));
        assertEquals(2, TribalGame.level);
        p.pressUntil("match in world 2", Play.FIRE, () -> GameApp.mode == 2 && game.engine.BaseballScreen.stage == 2);
        assertTrue(game.engine.BaseballScreen.isInPlay());
    }
}
