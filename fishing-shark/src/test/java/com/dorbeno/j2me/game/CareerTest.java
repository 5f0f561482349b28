/*
 * Walks a new career from the main menu through its day screen, first save, stage map and name
 * entry into a round, then holds the strike key until the computer angler lands a fish, checking
 * that the day clock keeps counting down.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** New career: the day screen, saved progress, the lake stage, the angler's name, then fishing against the computer angler. */
public class CareerTest {
    @Test
    public void dayThenFishingAgainstTheComputer() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("restartItem"));
        assertTrue(d.showing(MainMenuScreen.instance.careerScreen, 3000));
        assertTrue(GameSequence.running);
        assertEquals(1, MainMenuScreen.gameMode);
        assertTrue("progress saved", Emulator.records("quick").length == 1);
        d.until(Driver.LEFT_SOFT, "map", () -> ScreenStack.currentContainer == MainMenuScreen.instance.matchScreen);
        d.until(Driver.FIRE, "fishing", () -> ScreenStack.currentContainer == GameApp.gameScreen);
        assertTrue("name entry first", !GameScreen.debugMode);
        String first = GameScreen.playerName;
        // Each up press steps the name on; this loop stops at the first change.
        d.until(Driver.UP, "name changed", () -> !GameScreen.playerName.equals(first));
        d.until(Driver.FIRE, "name entered", () -> GameScreen.debugMode);
        assertEquals("Q1", GameScreen.playerName);
        // The day clock just after the name entry, taken as the round's limit for the check at the
        // end.
        int limit = GameScreen.elapsedMillis;
        assertTrue(limit > 0);
        assertEquals(2, FishSimulation.catchLog.length);
        // Up to 40 presses of 1.5 s each give the computer angler about a minute to catch.
        for (int i = 0; i < 40 && FishSimulation.opponentTotal == 0; i++)
            d.e.press(Driver.DOWN, 1500);
        assertTrue("computer angler catches", FishSimulation.opponentTotal > 0);
        // The clock has dropped below the limit but not by half of it: the catch ended neither the
        // round nor the clock.
        assertTrue("day clock runs on after a catch", GameScreen.elapsedMillis < limit && GameScreen.elapsedMillis > limit / 2);
    }
}
