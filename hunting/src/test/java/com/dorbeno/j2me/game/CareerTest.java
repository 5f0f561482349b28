/*
 * Walks one career day end to end by key presses and checks the game's static state after each
 * step. That state is the private page number in GameSequence, GameApp.ammo[0] counting down from
 * 15 to 14 as the second stage opens, the time limit, the stars in weaponStates, and the saved
 * "career" record. A key sequence typed on the main menu enables cheats, so the pause menu can win
 * the hunt at once.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Career: the day intro with Willy, the weapon choice, the map of sixteen stages, a hunt won with
 * the pause menu's cheat, the result summary with its stars, and the next stage unlocked.
 */
public class CareerTest {

    /**
     * Reads GameSequence's static screenPage by reflection with setAccessible, hence the null
     * target; CareerHuntTest calls this too.
     */
    static int page() throws Exception {
        java.lang.reflect.Field f = GameSequence.class.getDeclaredField("screenPage");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void aDayWonGivesStarsAndUnlocksTheNextStage() throws Exception {
        Play.toMainMenu();
        Play.keys('*', '#', '1', '3', '7', '9');
        assertTrue("cheat code", BaseScreen.cheatsEnabled);
        Play.startCareer();
        assertEquals("day intro with Willy", 2, page());
        Play.keys(Play.SOFT_LEFT);
        assertTrue("weapon choice", Play.emu.waitFor(8000, () -> ScreenStack.currentContainer == GameApp.mainScreen
                && GameApp.firstRun && GameScreen.level.state == 4));
        Play.keys(Play.FIRE);
        Play.waitScreen(MainMenuScreen.instance.mapScreen);
        assertEquals("one stage open", 15, GameApp.ammo[0]);
        Play.keys(Play.RIGHT);
        assertEquals("the second stage is locked", 0, GameApp.stageTimer);
        Play.keys(Play.FIRE);
        assertTrue("hunt", Play.emu.waitFor(8000, () -> ScreenStack.currentContainer == GameApp.mainScreen
                && GameScreen.level.animalCount > 0));
        Play.fireUntilPlaying();
        // The third argument is a delta of 2000, so any limit from 118000 to 122000 passes, which
        // leaves room for time run between the start and the check.
        assertEquals(120000, GameScreen.timeLimit, 2000);

        Play.pauseMenu("cheatWinItem");
        assertTrue("won", Play.emu.waitFor(8000, () -> GameScreen.level.state == 3));
        Play.toResults();
        assertEquals("result summary", 4, page());
        Play.keys(Play.SOFT_LEFT);
        assertTrue("stars for stage 1", GameApp.weaponStates[0][0] > 0);
        assertEquals("stars to spend", GameApp.weaponStates[0][0], GameApp.stage);
        assertEquals("stage 2 open", 14, GameApp.ammo[0]);
        assertNotNull("saved", Emulator.records("career"));
        Play.keys(Play.SOFT_LEFT);
        assertEquals("next day", 2, page());
        assertEquals(1, GameApp.stageTimer);
    }
}
