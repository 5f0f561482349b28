package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.HuntSim;
import unnamed.Screen;

/** Arcade: three headshots in a row load the bonus weapon (slot 4), and the reload that follows switches to it. */
public class BonusWeaponTest {

    @Test
    public void bonusAfterThreeHeadshots() {
        Emulator e = Play.toMenu();
        Play.choose(e, 0, () -> FrontEnd.instance.menuItems != FrontEnd.mainMenu); // ARCADE
        Play.choose(e, 0, () -> Screen.active == GameApp.game);   // level 1
        Play.toHunt(e);
        HuntSim sim = GameEngine.logic;
        assertEquals("no bonus weapon yet", 0, sim.roundsInClip[4]);
        int[] shots = {0};
        Play.onGameThread(e, () -> {
            GameApp.game.selectWeapon(0);        // the rifle: one bullet, no scatter
            for (int i = 0; i < sim.animalCount && shots[0] < 2; i++) {
                if (sim.behavior[i] != 1 && Play.headShot(i)) shots[0]++;
            }
        });
        assertEquals(2, shots[0]);
        assertEquals("not after two", 0, sim.roundsInClip[4]);
        for (int t = 0; t < 60 && shots[0] < 3; t++) { // a third head in view: the shots startle the herd
            Play.onGameThread(e, () -> {
                for (int i = 0; i < sim.animalCount && shots[0] < 3; i++) {
                    if (sim.behavior[i] != 1 && Play.headShot(i)) shots[0]++;
                }
            });
            if (shots[0] < 3) Emulator.sleep(250);
        }
        assertEquals(3, shots[0]);
        assertEquals("the bonus clip", HuntSim.clipSize[4], sim.roundsInClip[4]);
        assertTrue("switched to the bonus weapon", e.waitFor(5000, () -> sim.currentSlot == 4));
    }
}
