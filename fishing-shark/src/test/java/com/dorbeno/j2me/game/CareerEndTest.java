/*
 * Leaves a new career from the pause menu at its last stage, continues it from its save, forces a
 * win and checks that the career ends with the trophy and that its saved progress is cleared. The
 * stage fields are set directly before the first round, and the in-memory attempt count is spoiled
 * before continuing, so the asserted values can only come from reading the save back.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * A career left from the pause menu and continued from its save, at its last stage (the first
 * three stages cleared): the won round shows the trophy for the winning margin, then the career
 * ends and its save is cleared.
 */
public class CareerEndTest {
    @Test
    public void continuedCareerEndsWithTheTrophy() throws Exception {
        Driver d = new Driver();
        MainMenuScreen m = MainMenuScreen.instance;
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("restartItem"));
        d.until(Driver.LEFT_SOFT, "map", () -> ScreenStack.currentContainer == m.matchScreen);
        // Test shortcut: with no attempts left and the saved stage at 3, the career stands at its
        // last stage.
        ChaseScreen.attemptsB = 0;
        ChaseScreen.savedStageAlt = 3;
        d.until(Driver.FIRE, "fishing", () -> ScreenStack.currentContainer == GameApp.gameScreen);
        d.until(Driver.FIRE, "name entered", () -> GameScreen.debugMode);
        d.until(Driver.RIGHT_SOFT, "pause menu", () -> GameScreen.gameMode == 1);
        Object leave = Driver.field(GameScreen.class, "dialogView");
        // Steps the pause menu's highlight down until it rests on the dialogView item.
        d.until(Driver.DOWN, "leave item", () -> GameScreen.currentFish.getSelected() == leave);
        d.until(Driver.FIRE, "leave asked", () -> GameApp.gameScreen.paused);
        // The left soft key confirms leaving, which writes the career save asserted next.
        d.until(Driver.LEFT_SOFT, "main menu", () -> ScreenStack.currentContainer == MainMenuScreen.mainMenu);
        assertEquals("career saved", 1, Emulator.records("frontEnd").length);
        // The save holds 0, so a 3 surviving the continue would mean the save was not read.
        ChaseScreen.attemptsB = 3; // forgotten in memory: continuing must read it back
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("restartItem"));
        d.until(Driver.FIRE, "continued", () -> ScreenStack.currentContainer == m.matchScreen);
        assertEquals("last stage", 3, ChaseScreen.savedStageAlt);
        assertEquals(0, ChaseScreen.attemptsB);
        d.until(Driver.FIRE, "fishing", () -> ScreenStack.currentContainer == GameApp.gameScreen);
        d.until(Driver.FIRE, "playing", () -> GameScreen.debugMode);
        // The same key sequence winFirstRound presses before its force-win item.
        for (int key : new int[] { 42, 35, 49, 51, 55, 57 })
            d.e.press(key, 100);
        d.until(Driver.RIGHT_SOFT, "pause menu", () -> GameScreen.gameMode == 1);
        Object win = Driver.field(GameScreen.class, "helpView");
        d.until(Driver.DOWN, "force win", () -> GameScreen.currentFish.getSelected() == win);
        d.until(Driver.FIRE, "round over", () -> GameScreen.gameState.state == 10);
        assertTrue("won", FishSimulation.playerTotal > FishSimulation.opponentTotal);
        // The bossActive flag stands for the trophy screen being shown.
        d.until(Driver.FIRE, "trophy", () -> (Boolean) Driver.field(GameScreen.class, "bossActive"));
        d.until(Driver.FIRE, "career over", () -> ScreenStack.currentContainer == MainMenuScreen.mainMenu);
        assertTrue(!GameSequence.running);
        // With the career over, attempts and stage are back at 3 and 0, the values ChaseTest finds
        // for a stage not yet cleared.
        assertEquals(3, ChaseScreen.attemptsB);
        assertEquals(0, ChaseScreen.savedStageAlt);
        assertNull("career save gone", Emulator.records("quick"));
    }
}
