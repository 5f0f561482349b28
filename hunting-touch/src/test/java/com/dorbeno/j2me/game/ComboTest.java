package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.HuntSim;
import unnamed.Screen;

/** Arcade: kills within six seconds raise the combo multiplier (X2, then X4), which multiplies a kill's points; it falls back to 1 when no kill follows. */
public class ComboTest {

    @Test
    public void comboMultiplier() {
        Emulator e = Play.toMenu();
        Play.choose(e, 0, () -> FrontEnd.instance.menuItems != FrontEnd.mainMenu); // ARCADE
        Play.choose(e, 0, () -> Screen.active == GameApp.game);   // level 1
        Play.toHunt(e);
        HuntSim sim = GameEngine.logic;
        int[] expected = {0};
        Play.onGameThread(e, () -> {
            GameApp.game.selectWeapon(0);        // the rifle: one bullet, no scatter
            for (int i = 0, kills = 0; i < sim.animalCount && kills < 2; i++) {
                int slot = GameApp.game.findKillSlot(sim.animalType[i]);
                if (slot != -1 && sim.behavior[i] != 1 && Play.headShot(i)) {
                    expected[0] += GameEngine.pointsPerKill[slot][0] * ++kills;
                }
            }
        });
        assertEquals("X2 at the second kill", 2, sim.comboMultiplier);
        assertEquals("the second kill's points doubled", expected[0], GameEngine.score);
        Play.onGameThread(e, () -> {
            for (int i = 0; i < sim.animalCount && !(sim.behavior[i] != 1 && Play.headShot(i)); i++) { }
        });
        assertEquals("X4 at the third", 4, sim.comboMultiplier);
        assertTrue("back to 1 without a kill", e.waitFor(10000, () -> sim.comboMultiplier == 1));
    }
}
