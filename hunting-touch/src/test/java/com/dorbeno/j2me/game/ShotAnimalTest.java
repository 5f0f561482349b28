package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.HuntSim;
import unnamed.Screen;

/** Arcade: an animal shot while it walks left plays its shot animation to the end and falls (sinks out of sight). */
public class ShotAnimalTest {

    @Test
    public void anAnimalShotWalkingLeftFalls() {
        Emulator e = Play.toMenu();
        Play.choose(e, 0, () -> FrontEnd.instance.menuItems != FrontEnd.mainMenu); // ARCADE
        Play.choose(e, 0, () -> Screen.active == GameApp.game);   // level 1
        Play.toHunt(e);
        HuntSim sim = GameEngine.logic;
        // The animals walk in from the left; each is turned to walk left (the program's direction mode 0).
        Play.onGameThread(e, () -> {
            for (int i = 0; i < sim.animalCount; i++) {
                sim.setWalkDirection(i, 0);
            }
        });
        int[] shot = {-1};
        assertTrue("an animal walking left is shot", e.waitFor(20000, () -> {
            Play.onGameThread(e, () -> {
                GameApp.game.selectWeapon(0);    // the rifle: one bullet, no scatter
                for (int i = 0; i < sim.animalCount && shot[0] == -1; i++) {
                    if (sim.behavior[i] != 1 && sim.velocities[i][0] < 0 && Play.headShot(i)) {
                        shot[0] = i;
                    }
                }
            });
            return shot[0] != -1;
        }));
        int hit = shot[0];
        assertEquals("shot", 1, sim.behavior[hit]);
        assertTrue("it falls", e.waitFor(20000, () -> sim.startleTimer[hit] > 0));
    }
}
