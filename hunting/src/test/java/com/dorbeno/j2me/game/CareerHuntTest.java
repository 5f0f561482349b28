/*
 * Plays the first career day up to the hunt and wins it by aiming shots rather than by the cheat.
 * The test takes the mission's animal type and amount from GameSequence and checks the level
 * spawned enough of them. For each matching animal it projects the world position through
 * GameScreen's private projectPoint by reflection, then calls tryShot at the centre of that
 * animal's bounds. The loop stops when the level leaves state 2, the hunt points reach the amount,
 * or 90 seconds pass. The test then expects state 3, a roundResult of 0, page 5, and
 * GameApp.ammo[0] at 14.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import java.lang.reflect.Method;

import org.junit.Test;

/** Career: the first day's hunt holds the animals its mission asks for, and shooting them wins the day. */
public class CareerHuntTest {

    @Test
    public void aDayIsWonByHunting() throws Exception {
        Play.toMainMenu();
        Play.startCareer();
        Play.dayIntroToMap();
        Play.pressUntil(Play.FIRE, () -> ScreenStack.currentContainer == GameApp.mainScreen);
        Play.fireUntilPlaying();
        HuntController level = GameScreen.level;

        int wanted = GameSequence.getMissionType();
        int asked = GameSequence.getMissionAmount();
        int spawned = 0;
        for (int i = 0; i < level.animalCount; i++) {
            spawned += level.animalType[i] == wanted ? 1 : 0;
        }
        assertTrue("the mission's " + asked + " animals of type " + wanted + " are there (" + spawned + ")", spawned >= asked);

        // Shoots the mission's animals where they are drawn until the day is won.
        Method project = GameScreen.class.getDeclaredMethod("projectPoint", int[].class, int[].class);
        project.setAccessible(true);
        long end = System.currentTimeMillis() + 90000;
        while (level.state == 2 && GameScreen.hunt_points[wanted] < asked && System.currentTimeMillis() < end) {
            for (int i = 0; i < level.animalCount; i++) {
                if (level.animalType[i] != wanted) {
                    continue;
                }
                int[] at = new int[3];
                project.invoke(null, at, level.animalPos[i]);
                Animal animal = GameApp.mainScreen.animals[i];
                // The bounds are relative to the projected point, so their midpoint is added to
                // it: bounds from -10 to 30 on x put the shot 10 pixels right of at[0].
                level.tryShot(at[0] + (animal.boundsMinX + animal.boundsMaxX) / 2, at[1] + (animal.boundsMinY + animal.boundsMaxY) / 2);
            }
            Emulator.sleep(100);
        }
        assertTrue("day over", Play.emu.waitFor(30000, () -> GameScreen.level.state == 3));
        assertEquals("won by hunting", asked, GameScreen.hunt_points[wanted]);
        assertEquals("won by hunting", 0, GameScreen.roundResult);
        Play.toResults();
        assertEquals("result summary", 4, CareerTest.page());
        Play.keys(Play.SOFT_LEFT);
        // The page changes some time after the key press, so it is awaited before the assertion
        // reads it.
        Play.emu.waitFor(3000, () -> GameSequence.screenPage == 5);
        assertEquals("mission page", 5, CareerTest.page());
        assertEquals("stage 2 open", 14, GameApp.ammo[0]);
    }
}
