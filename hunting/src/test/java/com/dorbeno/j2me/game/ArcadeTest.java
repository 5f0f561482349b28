/*
 * Drives an arcade round through the emulator helpers and reads GameScreen's statics to check it:
 * a 180000 ms limit, at least one animal, a clock that runs, and one ammo[0] round spent per shot.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Arcade: a three-minute round at a random location, with its weapon choice, animals, clock and shots. */
public class ArcadeTest {

    @Test
    public void aRoundPlaysWithTheChosenWeapon() throws Exception {
        Play.toMainMenu();
        Play.startArcade();
        assertEquals(180000, GameScreen.timeLimit);
        assertTrue("animals to hunt", GameScreen.level.animalCount > 0);
        Play.keys(Play.DOWN);
        assertEquals("shotgun and crossbow start locked", 0, GameApp.score);
        Play.fireUntilPlaying();
        // The clock is copied first so the wait below passes once the live limit has fallen more
        // than 1000 ms under it.
        int clock = GameScreen.timeLimit;
        assertTrue("the clock runs", Play.emu.waitFor(10000, () -> GameScreen.timeLimit < clock - 1000));
        int[] ammo = (int[]) Play.field(GameScreen.level, "ammo");
        int before = ammo[0];
        Play.pressUntil(Play.FIRE, () -> ammo[0] < before);
        assertEquals("a shot uses a round", before - 1, ammo[0]);
    }
}
